/*
 * A draggable deploy button. Dragging moves it with the finger, and dropping snaps it back to the
 * position last set through setLocation. When it is dropped on a BattleScrollMask, that mask calls
 * onDeployShip, which passes the drop point and this button's ship name to the registered
 * listener. Its up and down images are kept apart from ImageViewer's single facade and are zoomed
 * to the button's size.
 */
package dorvezo.pulsar.ui;

import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.GFactory;
import dorvezo.pulsar.gfx.gelement.BitmapElement;
import dorvezo.pulsar.gfx.gelement.GElement;

/**
 * This is a specific button implementation which can trigger a deploy ship
 * event.
 */
public class DeployButton extends ImageViewer {
	/**
	 * These are separate from ImageViewer's facade; render draws one of them and then calls
	 * ImageViewer.render.
	 */
	protected GElement downFacade, upFacade;

	protected boolean pressed;

	public DeployButton(String upFacadeName, String downFacadeName) {
		pressed = false;
		BitmapElement upFacade = GFactory
				.getElement(upFacadeName);
		upFacade.zeroPivot();
		BitmapElement downFacade = GFactory
				.getElement(downFacadeName);
		downFacade.zeroPivot();
		setFacade(upFacade, downFacade);
	}

	public void setFacade(GElement upF, GElement dwnF) {
		this.upFacade = upF;
		this.downFacade = dwnF;
		this.upFacade.setSite(site);
		this.downFacade.setSite(site);
		setZoom();
	}

	@Override
	public void setWidth(float w) {
		super.setWidth(w);
		setZoom();
	}

	@Override
	public void setHeight(float h) {
		super.setHeight(h);
		setZoom();
	}

	/**
	 * Zoom is the button size divided by the image size, and the method waits until both images
	 * are set.
	 */
	private void setZoom() {
		if (this.downFacade == null || this.upFacade == null)
			return;
		this.upFacade.setZoomX(width / this.upFacade.getWidth());
		this.upFacade.setZoomY(height / this.upFacade.getHeight());
		this.downFacade.setZoomX(width / this.downFacade.getWidth());
		this.downFacade.setZoomY(height / this.downFacade.getHeight());
	}

	@Override
	public void onDrag(float localx, float localy, float startX, float startY,
			float offsetX, float offsetY) {

		// Shifts the site by the finger's movement relative to the drag offset. For example, site
		// x 50, localx 30 and offsetX 10 give a new x of 70.
		site.setX(localx - offsetX + site.getX());
		site.setY(localy - offsetY + site.getY());

	}

	@Override
	public Object onDrop(float localx, float localy) {
		// Snapping back depends on preLocal, which only setLocation updates; with no setLocation
		// call the button returns to (0, 0).
		site.setX(preLocal[0]);
		site.setY(preLocal[1]);
		pressed = false;
		return super.onDrop(localx, localy);
	}

	float[] preLocal = { 0, 0 };

	/**
	 * Sets both the current position and the home position that onDrop returns to.
	 */
	public void setLocation(float x, float y) {
		site.setLocation(x, y);
		preLocal[0] = x;
		preLocal[1] = y;
	}

	@Override
	public void onTap(float localx, float localy) {
		pressed = false;
	}

	@Override
	public void render(Frame f) {
		if (upFacade == null || downFacade == null)
			return;
		if (pressed) {
			downFacade.render(f);
		} else {
			upFacade.render(f);
		}
		super.render(f);
	}

	@Override
	public void onDown(float localx, float localy) {
		pressed = true;
	}

	private IDeployShipListener onDeploy;

	public void deployShip(IDeployShipListener listener) {
		this.onDeploy = listener;
	}

	/**
	 * The ship name passed on is whatever setShipName last stored, or null if it was never set.
	 */
	public void onDeployShip(float x, float y) {
		if (onDeploy != null)
			onDeploy.onDeployShip(x, y, shipName);
	}

	public IDeployShipListener getListener() {
		return onDeploy;
	}

	public static interface IDeployShipListener {
		public void onDeployShip(float x, float y, String shipName);
	}

	private String shipName;

	public String getShipName() {
		return shipName;
	}

	public void setShipName(String shipName) {
		this.shipName = shipName;
	}
}
