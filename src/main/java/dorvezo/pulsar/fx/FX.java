/*
 * Base for effects that tick, render and carry an alive flag and a Site; each effect starts alive
 * with its own fresh Site.
 */
package dorvezo.pulsar.fx;

import dorvezo.pulsar.ILive;
import dorvezo.pulsar.IRenderable;
import dorvezo.pulsar.ITick;
import dorvezo.pulsar.model.common.Site;

/**
 * 特效基类<br/>
 * isAbs为false时，FXSystem把特效的位置挂在系统位置之下（相对坐标）；为true时特效直接使用系统的位置
 */
public abstract class FX implements ITick, IRenderable, ILive {
	public boolean isAbs = false;
	protected Site site = new Site();
	protected boolean alive = true;

	public Site getSite() {
		return site;
	}

	/**
	 * Replaces the Site object itself, so the effect then shares that Site with the caller.
	 */
	public void setSite(Site site) {
		this.site = site;
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	@Override
	public void setAlive(boolean alive) {
		this.alive = alive;
	}
}
