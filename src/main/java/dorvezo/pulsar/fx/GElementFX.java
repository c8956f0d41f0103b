/*
 * Wraps a GElement as an effect and forwards tick and render to it. The element shares the
 * effect's Site, and the effect counts as alive only while both the element and its own alive flag
 * are.
 */
package dorvezo.pulsar.fx;

import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.gelement.AbsAnimate;
import dorvezo.pulsar.gfx.gelement.AbsImage;
import dorvezo.pulsar.gfx.gelement.GElement;
import dorvezo.pulsar.model.common.Site;

public class GElementFX extends FX{
	private GElement facade;

	public GElementFX(GElement facade) {
		setFacade(facade);
	}

	@Override
	public boolean isAlive() {
		return facade.isAlive()&&alive;
	}

	public GElement getFacade() {
		return facade;
	}

	public void setFacade(GElement facade) {
		this.facade = facade;
		facade.setSite(site);
		// 绝对坐标的图形元素使FX使用绝对坐标
		if(facade instanceof AbsImage){
			isAbs=true;
		}else if(facade instanceof AbsAnimate){
			isAbs=true;
		}
	}

	@Override
	public void render(Frame frame) {
		facade.render(frame);
	}
	@Override
	public void tick() {
		facade.tick();
	}
	@Override
	public void setSite(Site site) {
		// The element is updated as well, so it keeps sharing the effect's current site.
		facade.setSite(site);
		this.site=site;
	}

}
