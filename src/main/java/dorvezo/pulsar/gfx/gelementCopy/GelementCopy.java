/*
 * Serves as the base for positioned render copies: each starts with a new Point, unit zoom and
 * visible set, and subclasses fill in the rest before render.
 */
package dorvezo.pulsar.gfx.gelementCopy;

import android.graphics.Canvas;

import dorvezo.pulsar.model.common.Point;

public abstract class GelementCopy implements IRenderableCopy {
	public GelementCopy() {
		site = new Point();
		zoomX = 1f;
		zoomY = 1f;
		visible = true;
	}

	@Override
	public abstract void render(Canvas canvas);

	public Point site;
	public boolean visible;
	public float zoomX;
	public float zoomY;
}
