package dorvezo.pulsar.ui;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.control.TouchEvent;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.gelement.GElement;
import dorvezo.pulsar.model.common.Point;

/**
 * This is a special UI Element that as known as a joy stick. This will response
 * to user's drag operation only, and indicate the raw input to other game logic
 * components.
 */
public class JoyStick extends UIItem {

	private Point local;
	private GElement inFacade, outFacade;

	public float getAngle() {
		return 0;
	}
	
	@Override
	public void render(Frame f) {
		super.render(f);
		outFacade.render(f);
		inFacade.render(f);
	}
/**
 * 	When we receive a touch event, convert its position to local coordinates and roll the stick.
 */
	@Override
	public void dispatchThis(TouchEvent event) {
		// 拖动时锁定到摇杆
		if (event.type == TouchEvent.DOWN) {
			TouchStateHolder.dragLock = JoyStick.this;
		}
		this.local = this.getSite().global2Local(event.x, event.y);
		roll(local.getX(), local.getY());
		if (event.type == TouchEvent.UP) {
			// 当松开手指后锁定断开
			TouchStateHolder.dragLock = null;
		}
	}

	private float cacheX = 0, cacheY = 0;

	private void roll(float x, float y) {
		//如果在视图内
		if (x > 0 && x < width && y > 0 && y < height) {
			cacheX = x;
			cacheY = y;
			inFacade.getSite().setLocation(x, y);
		} else {
			//如果在视图外带计算出最近的点位
			float radius = MathLib.distance(x, y, width / 2, height / 2);
			cacheX = (x - width / 2) / radius * width / 2 + width / 2;
			cacheY = (y - height / 2) / radius * width / 2 + height / 2;
			inFacade.getSite().setLocation(cacheX, cacheY);
		}
	}

	/**
	 * I prefer outter facade to be the basic sprite.
	 * 
	 * @param out
	 * @param in
	 */
	public void setFacade(GElement out, GElement in) {
		this.outFacade = out;
		this.inFacade = in;
		//将两个GElement的site都设为这个摇杆的子节点.
		this.site.beParentOf(this.outFacade.getSite());
		this.site.beParentOf(this.inFacade.getSite());
		reset();
	}
	/**
	 * reset the site of two GElements.both center.
	 */
	private void reset() {
		this.outFacade.getSite().setLocation(width / 2, height / 2);
		this.inFacade.getSite().setLocation(width / 2, height / 2);

	}

	/**
	 * set my position and re-center both facades
	 * 
	 * @param x
	 * @param y
	 */
	public void setLocation(float x, float y) {
		this.site.setLocation(x, y);
		reset();
	}

	/**
	 * set the size of my shape's width and heigth ,reset the site facade.
	 */
	public void setSize(float w, float h) {
		super.setWidth(w);
		super.setHeight(h);
		setZoom();
		reset();
	}

	private void setZoom() {
		if (outFacade == null || inFacade == null)
			return;
		this.outFacade.setZoomX(width / outFacade.getWidth());
		this.outFacade.setZoomY(height / outFacade.getHeight());
		this.inFacade.setZoomX(width / outFacade.getWidth());
		this.inFacade.setZoomY(height / outFacade.getHeight());
	}

	/**
	 * Provides the angle between the stick and the center.
	 */
	public float getTargetAngle() {
		return MathLib.arcTan(cacheX - width / 2, height / 2 - cacheY);
	}
}
