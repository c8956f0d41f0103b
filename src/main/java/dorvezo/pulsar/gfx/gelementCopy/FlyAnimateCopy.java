/*
 * Draws floating text in place of a bitmap, using its own colour, alpha and size, and draws
 * nothing when hidden; unlike AnimateCopy it does not return itself to the pool.
 */
package dorvezo.pulsar.gfx.gelementCopy;

import android.graphics.Canvas;
import android.graphics.Paint;

public class FlyAnimateCopy extends AnimateCopy {

	public FlyAnimateCopy() {
		p.setAntiAlias(true);
		p.setTypeface(null);
	}

	@Override
	public void render(Canvas canvas) {
		if (visible) {
			p.setColor(color);
			p.setAlpha(alpha);
			p.setTextSize(txtSize);
			canvas.save();
			canvas.drawText(txt, site.getX() - txt.length() * txtSize
					/ 2, site.getY(), p);
			canvas.restore();
		}
	}
	public int color;
	public float txtSize;
	public String txt;
	public int alpha;
	public Paint p = new Paint();
}
