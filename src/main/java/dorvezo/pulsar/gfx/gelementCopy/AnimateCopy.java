/*
 * Draws one frame of a vertically stacked sprite sheet, then hands this copy back to
 * IRenderablePool.
 */
package dorvezo.pulsar.gfx.gelementCopy;

import android.graphics.Canvas;

import dorvezo.pulsar.IRenderablePool;
import dorvezo.pulsar.gfx.gelement.BitmapElement;

public class AnimateCopy extends BitmapElementCopy {
	@Override
	public void render(Canvas canvas) {
		canvas.save();
		canvas.translate(site.getX() - pivotX, site.getY() - pivotY);
		canvas.rotate(-globalAngle, pivotX, pivotY);
		clipRect.set(0, 0, width, height);
		canvas.clipRect(clipRect);
		canvas.scale(zoomX, zoomY, pivotX, pivotY);
		// The clip is set before scaling, so it uses unscaled frame size; with height 40 and
		// currentFrame 2 the bitmap starts at y=-80, so rows 80 to 120 show.
		canvas.drawBitmap(bitmap, 0, -height * currentFrame,
				BitmapElement.filterPaint);
		canvas.restore();
		IRenderablePool.getInstance().returnAnimateCopy(this);
	}

	public int currentFrame;
	public int currentTime;
	public int frameCount;
	public int repeat;
	public int time;
}
