/*
 * Keeps a list of effects that share one Site. addFX attaches each effect to that site, tick
 * advances the live effects and drops the dead ones, and render draws the remaining effects into a
 * Frame in list order.
 */
package dorvezo.pulsar.fx;

import java.util.LinkedList;
import java.util.List;

import dorvezo.pulsar.IRenderable;
import dorvezo.pulsar.ITick;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.model.common.Site;

/**
 * 一些特效
 * 
 */
public class FXSystem implements ITick, IRenderable{
	private Site site=new Site();
	private List<FX> fx=new LinkedList<FX>();;
	public FXSystem() {
	}
	public FXSystem(Site site) {
		this.site=site;
	}

	public void addFX(FX f){
		// Absolute effects take this system's site directly; relative ones keep their own site and
		// hang it under this one as parent.
		if(f.isAbs){
			f.setSite(site);
		}else{
			f.getSite().setParent(site);
		}
		fx.add(f);
	}
	public FX getFx(int i) {
		return fx.get(i);
	}

	@Override
	public void render(Frame frame) {
		for (int i = 0; i < fx.size(); i++) {
			fx.get(i).render(frame);
		}
	}

	public void clear() {
		fx.clear();
	}

	@Override
	public void tick() {
		for (int i = 0; i < fx.size(); i++) 
		{
			FX fx2 = fx.get(i);
			if(fx2.isAlive()){
				fx2.tick();
			}else{
				fx.remove(fx2);
				// Removal shifts later items down one place, so i steps back to visit the element
				// now at this index.
				i--;
			}
		}
	}
	public Site getSite() {
		return site;
	}

}
