/*
 * Shows one image element that is resized to the viewer's width and height whenever those change.
 */
package dorvezo.pulsar.ui;

import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.gelement.GElement;

/**
 * Displays a single image element as content.
 */
public class ImageViewer extends UIItem {

	/**
	 * Draws only the facade and does not call UIItem.render.
	 */
	public void render(Frame f) {
		if (facade != null) {
			facade.render(f);
		}
	}

	private GElement facade;

	private void zoomFacade() {
		if (facade == null)
			return;
		this.facade.setZoomX(width / facade.getWidth());
		this.facade.setZoomY(height / facade.getHeight());
	}

	public void setWidth(float w) {
		super.setWidth(w);
		if (facade != null)
			zoomFacade();
	}

	public void setHeight(float h) {
		super.setHeight(h);
		if (facade != null)
			zoomFacade();
	}

	public GElement getFacade() {
		return facade;
	}

	/**
	 * The facade must be non-null; it takes this viewer's site and is zoomed at once to the
	 * current size.
	 */
	public void setFacade(GElement facade) {
		this.facade = facade;
		this.facade.setSite(site);
		zoomFacade();
	}

}
