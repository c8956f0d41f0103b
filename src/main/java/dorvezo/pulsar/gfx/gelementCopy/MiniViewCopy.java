/*
 * Draws a mini map: a 2-pixel dot for each own and enemy point with MiniViewer's paints, then the
 * rectangle with rectPaint, then returns the copy to the pool.
 */
package dorvezo.pulsar.gfx.gelementCopy;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.IRenderablePool;
import dorvezo.pulsar.model.common.Point;
import dorvezo.pulsar.ui.MiniViewer;

public class MiniViewCopy implements IRenderableCopy {
	public Point p;
	public List<Point> myShip=new ArrayList<Point>();
	public List<Point> enemyShip=new ArrayList<Point>();
	public RectF rect=new RectF();
	@Override
	public void render(Canvas canvas) {
		// p only holds the current point while looping and ends as the last point drawn.
		for(Point ship:myShip){
			p = ship;
			canvas.drawCircle(p.getX(), p.getY(), 2, MiniViewer.myPaint);
		}
		for(Point ship:enemyShip){
			p = ship;
			canvas.drawCircle(p.getX(), p.getY(), 2, MiniViewer.enemyPaint);
		}
		canvas.drawRect(rect, MiniViewer.rectPaint);
		IRenderablePool.getInstance().returnMiniviewCopy(this);
	}
}
