/*
 * Draws a whole bitmap moved so its pivot sits at site, rotated by the negated global angle and
 * scaled about the pivot, then returns the copy to the pool.
 */
package dorvezo.pulsar.gfx.gelementCopy;

import android.graphics.Canvas;

import dorvezo.pulsar.IRenderablePool;
import dorvezo.pulsar.gfx.gelement.BitmapElement;

public class ImageCopy extends BitmapElementCopy {
	@Override
	public void render(Canvas canvas) {
		canvas.save();
		canvas.translate(site.getX() - pivotX, site.getY() - pivotY);
		canvas.rotate(-globalAngle, pivotX, pivotY);
		canvas.scale(zoomX, zoomY, pivotX, pivotY);
		canvas.drawBitmap(bitmap, 0, 0, BitmapElement.filterPaint);
		canvas.restore();
		IRenderablePool.getInstance().returnImageCopy(this);
	}

	public boolean alive = true;
}
