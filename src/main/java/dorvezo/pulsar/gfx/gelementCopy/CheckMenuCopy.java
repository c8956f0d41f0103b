/*
 * Draws a list of text lines in one colour, each at its own position and size.
 */
package dorvezo.pulsar.gfx.gelementCopy;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.model.common.Point;

public class CheckMenuCopy implements IRenderableCopy {
	public List<Point> site = new ArrayList<Point>();
	public List<String> txt = new ArrayList<String>();
	public List<Float> txtsize = new ArrayList<Float>();
	public int color;
	public Paint p = new Paint();

	@Override
	public void render(Canvas canvas) {
		p.setAntiAlias(true);
		p.setTypeface(null);
		p.setColor(color);
		// The three lists are read by the same index, so txt and txtsize need at least as many
		// entries as site, or get throws.
		for (int i = 0; i < site.size(); i++) {
			p.setTextSize(txtsize.get(i));
			canvas.drawText(txt.get(i), site.get(i).getX(),
					site.get(i).getY(), p);
		}
	}
}
