/*
 * A menu that grows from its centre point preLoc over maxStep ticks after start, scaling its own
 * size, its facade and its children. stop collapses it to zero size at preLoc and hides it. render
 * draws nothing while run is false.
 */
package dorvezo.pulsar.ui;

import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.gelement.GElement;

public class Menu extends UIItem {
	/**
	 * Both fields are floats, so step / maxStep gives a fraction instead of integer division.
	 */
	float maxStep = 0;
	float step = 0;

	public Menu(int maxStep) {
		this.maxStep = maxStep;
		this.run = false;
	}

	@Override
	public void tick() {
		if (run) {
			if (step < maxStep) {
				step += 1;

				// Example: maxWidth 200 and maxStep 4 at step 2 give width 100 and x = preLoc[0] -
				// 50, which keeps the menu centred on preLoc.
				setSize(step * (maxWidth / maxStep), step
						* (maxHeight / maxStep));
				getSite().setLocation(
						preLoc[0] - step * (maxWidth / maxStep) / 2,
						preLoc[1] - step * (maxHeight / maxStep) / 2);
				for (UIItem e : children) { // 2)子元素的扩张
					e.setWidth(e.getMaxWidth() * (step / maxStep));
					e.setHeight(e.getMaxHeight() * (step / maxStep));
					// Children are placed at their own preset location minus half their maximum
					// size, scaled by the same fraction.
					e.getSite().setLocation(
							(e.getPriLoc()[0] - e.maxWidth / 2)
									* (step / maxStep),
							(e.getPriLoc()[1] - e.maxHeight / 2)
									* (step / maxStep));
				}
			}
		}
		super.tick();
	}

	/**
	 * Resets step, so the next start replays the growth from zero.
	 */
	public void stop() {
		setSize(0, 0);
		getSite().setLocation(preLoc[0], preLoc[1]);
		this.step = 0;
		run = false;
		for (UIItem e : children) {
			e.setWidth(0);
			e.setHeight(0);
		}
	}

	public void start() {
		run = true;
	}

	@Override
	public void render(Frame f) {
		if (run) {
			if (facade != null) {
				facade.render(f);
			}
			super.render(f);
		}
	}

	protected GElement facade;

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

	public void setFacade(GElement facade) {
		this.facade = facade;
		this.facade.setSite(site);
		zoomFacade();
	}

}
