package dorvezo.pulsar.ui;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.IRenderable;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.ViewPort;
import dorvezo.pulsar.gfx.gelementCopy.ClipCopy;
import dorvezo.pulsar.gfx.gelementCopy.UnClipCopy;
import dorvezo.pulsar.model.common.Site;

/**
 * This is a special UIItem which can deploy several layers to organize the UI elements.
 */
public class Layer extends UIItem {

	/**
	 * the view-port, a settled area to limit the content to render (also used
	 * for TouchEvent).
	 */
	private ViewPort viewPort;

	/**
	 * All elements are arranged in layers.
	 * Abstract the comman iterator first.
	 */
	private int layerIndex = 0,elementIndex = 0;
	private List<List<IRenderable>> elements = new ArrayList<List<IRenderable>>();

	
	public void addToLayer(IRenderable e, int order) {
		checkLayerBound(order);
		List<IRenderable> layer = elements.get(order);
		layer.add(e);
	}

	public void removeFromLayer(IRenderable e, int order) {
		checkLayerBound(order);
		List<IRenderable> layer = elements.get(order);
		layer.remove(e);
	}

	/**
	 * when someone try to find a layer which not exsit,build additional layers necessary. 
	 * @param order
	 */
	private void checkLayerBound(int order) {
		while (order > elements.size() - 1) {
			elements.add(new ArrayList<IRenderable>());
		}
	}

	public Site getSite() {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
	}

	public ViewPort getViewPort() {
		return viewPort;
	}

	public void setViewPort(ViewPort viewPort) {
		this.viewPort = viewPort;
		this.setWidth(viewPort.getViewWidth());
		this.setHeight(viewPort.getViewHeight());
	}

	@Override
	public void render(Frame frame) {
		// 1.Insert clip to frame.
		frame.add(new ClipCopy(this.viewPort));
		// 2.render layer elements. 
		for (layerIndex = 0; layerIndex < elements.size(); layerIndex++) {
			List<IRenderable> layer = elements.get(layerIndex);
			for (elementIndex = 0; elementIndex < layer.size(); elementIndex++) {//layer is like a list of drawable element.
				layer.get(elementIndex).render(frame);
			}
		}
		// 3.render children.
		super.render(frame);
		// 4.Remove clip.
		frame.add(new UnClipCopy(this.viewPort));
	}
}
