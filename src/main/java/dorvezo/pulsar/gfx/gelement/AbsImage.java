/*
 * Single still bitmap drawn at its site's own x, y and angle, not at global ones. While visible,
 * render adds fill's pooled ImageCopy to the frame. tick does nothing, and aliveness is a plain
 * flag. The Builder turns optional width and height attributes into zoom factors.
 */
package dorvezo.pulsar.gfx.gelement;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.IRenderablePool;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.gelementCopy.IRenderableCopy;
import dorvezo.pulsar.gfx.gelementCopy.ImageCopy;
import dorvezo.pulsar.model.common.Point;

public class AbsImage extends BitmapElement {
	protected boolean alive = true;

	public ImageCopy iCopy;

	public Point global = new Point();

	public void render(Frame frame) {
		if (visible) {
			frame.add(fill());
		}
	}

	public IRenderableCopy fill() {
		iCopy = IRenderablePool.getInstance().getImageCopy();
		iCopy.bitmap = bitmap;
		iCopy.pivotX = pivotX;
		iCopy.pivotY = pivotY;
		iCopy.zoomX = zoomX;
		iCopy.zoomY = zoomY;
		iCopy.site.setX(site.getX());
		iCopy.site.setY(site.getY());
		iCopy.globalAngle = site.getAngle();
		return iCopy;
	}

	public void tick() {
	}

	public float getWidth() {
		// Reports the unscaled bitmap size; zoomX and zoomY are not applied.
		return bitmap.getWidth();
	}

	public float getHeight() {
		return bitmap.getHeight();
	}

	/*
	 * 是否活着
	 * 
	 * @see dorvezo.pulsar.ILive#isAlive()
	 */
	@Override
	public boolean isAlive() {
		return alive;
	}

	@Override
	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	@XStreamAlias("absimage")
	public static class Builder extends BitmapElement.Builder<AbsImage> {
		@XStreamAlias("height")
		@XStreamAsAttribute
		protected Float height;

		@XStreamAlias("width")
		@XStreamAsAttribute
		protected Float width;

		/*
		 * (non-Javadoc)
		 * 
		 * @see dorvezo.pulsar.gfx.gelement.BitmapElement.Builder#getWidth()
		 */
		@Override
		public int getWidth() {
			return bitmap.getWidth();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see dorvezo.pulsar.gfx.gelement.BitmapElement.Builder#getHeight()
		 */
		@Override
		public int getHeight() {
			return bitmap.getHeight();
		}

		public void setBitmapKey(String bitmapKey) {
			this.bitmapKey = bitmapKey;
		}

		@Override
		protected AbsImage newObject() {
			return new AbsImage();
		}

		@Override
		public void doFill(AbsImage l) {
			super.doFill(l);
			// Pivot is measured in unscaled bitmap pixels, so centering uses the bitmap's own
			// size.
			fillPivot(l);
			// A target size becomes a scale against the bitmap: width 64 over a 128-pixel bitmap
			// gives zoomX 0.5. The Float operand keeps the fraction.
			if (width != null) {
				l.setZoomX(width / bitmap.getWidth());
			}
			if (height != null) {
				l.setZoomY(height / bitmap.getHeight());
			}
		}

	}
}
