/*
 * Holds the drawing state that bitmap copies share: size, rotation pivot, global angle and bitmap,
 * plus a reusable clip rectangle.
 */
package dorvezo.pulsar.gfx.gelementCopy;

import android.graphics.Bitmap;
import android.graphics.RectF;

public abstract class BitmapElementCopy extends GelementCopy {
	public RectF clipRect = new RectF();
	public float height;
	public float pivotX;
	public float pivotY;
	public float width;
	public Bitmap bitmap;
	public float globalAngle;
}
