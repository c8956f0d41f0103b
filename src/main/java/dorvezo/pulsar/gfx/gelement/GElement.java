/*
 * Abstract base for graphic elements: it holds the site, per-axis zoom and visibility. Subclasses
 * supply fill, getWidth and getHeight. Its Builder ties subclasses into XMLBuilder-based
 * construction.
 */
package dorvezo.pulsar.gfx.gelement;

import dorvezo.pulsar.ILive;
import dorvezo.pulsar.IRenderable;
import dorvezo.pulsar.ITick;
import dorvezo.pulsar.factory.XMLBuilder;
import dorvezo.pulsar.gfx.gelementCopy.IRenderableCopy;
import dorvezo.pulsar.model.common.Site;

/**
 * 图形基本元素
 */
public abstract class GElement implements ILive, ITick, IRenderable {

	// Graphic property
	protected Site site = new Site();

	/**
	 * A value of 1 means unscaled; the image builders set these from a target width and height.
	 */
	protected float zoomX = 1F, zoomY = 1F; // 图像缩放
	protected boolean visible = true; // 整体是否可见

	public GElement() {
	}

	public float getZoomX() {
		return zoomX;
	}

	public void setZoomX(float zoomX) {
		this.zoomX = zoomX;
	}

	public float getZoomY() {
		return zoomY;
	}

	public void setZoomY(float zoomY) {
		this.zoomY = zoomY;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public Site getSite() {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
	}

	/**
	 * In the subclasses here, render passes this snapshot to the frame.
	 */
	abstract public IRenderableCopy fill();

	abstract public float getWidth();

	abstract public float getHeight();

	static abstract public class Builder<T extends GElement> extends
			XMLBuilder<T> {

	}

}
