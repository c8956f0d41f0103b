/*
 * Base for per-tick effects on a Ship. The first tick runs onEffectStart, and every tick, the
 * first included, runs onEffect until completed becomes true; after that every tick runs
 * onEffectEnd. Nothing in this class sets completed, so subclasses must, and the nested Builder
 * loads effects from XML.
 */
package dorvezo.pulsar.effection;

import com.velverel.GalaxyCraftCnLite.ship.Ship;

import dorvezo.pulsar.ITick;
import dorvezo.pulsar.factory.XMLBuilder;

/**
 * 表示对飞船的作用关系，用于物品装备时的效果。
 * 
 */
public abstract class Effection implements ITick {

	protected Ship ship;
	protected boolean started;
	protected boolean completed;

	@Override
	public void tick() {
		if (!started)
			effectStart();
		if (!completed)
			effect();
		else
			effectEnd();
	}

	private void effectEnd() {
		onEffectEnd();
	}

	private void effectStart() {
		started = true;
		onEffectStart();
	}

	private void effect() {
		onEffect();
	}

	public void onEffect() {
	}

	public void onEffectStart() {
	}

	public void onEffectEnd() {
	}

	public boolean isCompleted() {
		return completed;
	}

	public Ship getShip() {
		return ship;
	}

	public void setShip(Ship ship) {
		this.ship = ship;
	}

	public static abstract class Builder<T extends Effection> extends
			XMLBuilder<T> {
	}

}
