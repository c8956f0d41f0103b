/*
 * Multi-frame sprite drawn at its site's own x, y and angle rather than global ones. The bitmap is
 * a vertical strip of equally tall frames. Each call to tick advances currentTime and maps it to
 * currentFrame, and render hands fill's snapshot to the frame while the element is visible. The
 * repeat count drives isAlive, and the nested Builder fills height, width, time, frameCount,
 * repeat and pivot from XML attributes.
 */
package dorvezo.pulsar.gfx.gelement;

import android.graphics.Bitmap;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.IRenderablePool;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.gelementCopy.AnimateCopy;
import dorvezo.pulsar.gfx.gelementCopy.IRenderableCopy;
import dorvezo.pulsar.model.common.Point;

/**
 * 多帧图像 绝对坐标
 */
public class AbsAnimate extends BitmapElement {
	/**
	 * Ticks elapsed in the current pass, counting from 0 up to time.
	 */
	protected int currentTime;
	protected int time;
	protected int currentFrame;
	protected int frameCount;

	/**
	 * A value of -1 keeps the animation alive forever, since tick only decrements positive values;
	 * 0 means dead.
	 */
	protected int repeat; // 剩余播放次数

	public Point global = new Point();

	public void render(Frame frame) {
		if (visible) {
			if (currentTime <= time)
				frame.add(fill());
		}
	}

	AnimateCopy aCopy;

	public IRenderableCopy fill() {
		aCopy = IRenderablePool.getInstance().getAnimateCopy();
		aCopy.bitmap = bitmap;
		aCopy.currentTime = currentTime;
		aCopy.time = time;
		aCopy.site.setX(site.getX());
		aCopy.site.setY(site.getY());
		aCopy.pivotX = pivotX;
		aCopy.pivotY = pivotY;
		aCopy.globalAngle = site.getAngle();
		aCopy.width = width;
		aCopy.height = height;
		aCopy.currentFrame = currentFrame;
		return aCopy;
	}

	public void tick() {
		if (currentTime < time) {
			// Maps time onto frames with integer division: with frameCount 4, time 8 and
			// currentTime 5, the frame is 5*4/8 = 2. time must be nonzero here.
			currentFrame = currentTime * frameCount / time;
			currentTime++;
		} else {
			// At the end of a pass the animation restarts from frame 0 while alive, using up one
			// repeat. Once repeat is 0, currentTime stays at time.
			if (isAlive()) {
				currentTime = 0;
				currentFrame = currentTime * frameCount / time;
				if (repeat > 0)
					repeat--;
			}
		}
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	@Override
	public float getWidth() {
		return width;
	}

	@Override
	public float getHeight() {
		return height;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public float getPivotX() {
		return pivotX;
	}

	public void setPivotX(float pivotX) {
		this.pivotX = pivotX;
	}

	public float getPivotY() {
		return pivotY;
	}

	public void setPivotY(float pivotY) {
		this.pivotY = pivotY;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}

	/*
	 * 是否活着
	 * 
	 * @see dorvezo.pulsar.ILive#isAlive()
	 */
	@Override
	public boolean isAlive() {
		return repeat == -1 || repeat > 0;
	}

	@Override
	public void setAlive(boolean alive) {
		if (!alive)
			repeat = 0;
	}

	@XStreamAlias("absanimate")
	public static class Builder extends BitmapElement.Builder<AbsAnimate> {
		@XStreamAsAttribute
		protected Integer time, repeat, height;

		@Override
		public void doFill(AbsAnimate l) {
			super.doFill(l);
			// Height is set before time and frameCount because both defaults read it through
			// getFrameCount. Without a link builder it defaults to the whole bitmap height, which
			// makes one frame.
			if (height != null) {
				l.height = height;
			} else {
				if (linkBuilder == null)
					l.height = height = bitmap.getHeight();
			}
			if (bitmap != null) {
				l.width = getWidth();
			}
			if (time != null) {
				l.time = time;
			} else {
				// The default time is one tick per frame.
				if (linkBuilder == null)
					l.time = getFrameCount();
			}
			if (height != null && bitmap != null) {
				// Frame count is the bitmap height divided by the frame height, truncated: 256 /
				// 64 gives 4.
				l.frameCount = getFrameCount();
			}
			if (repeat != null) {
				l.repeat = repeat;
			} else {
				if (linkBuilder == null)
					l.repeat = 1;
			}
			// Pivot comes last because centerPivot reads getWidth and getHeight, so width and
			// height must already be filled.
			fillPivot(l);
		}

		public int getFrameCount() {
			return bitmap.getHeight() / height;
		}

		public int getWidth() {
			return bitmap.getWidth();
		}

		public int getTime() {
			return time;
		}

		public int getHeight() {
			return height;
		}

		public int getRepeat() {
			return repeat;
		}

		@Override
		protected AbsAnimate newObject() {
			return new AbsAnimate();
		}
	}

}
