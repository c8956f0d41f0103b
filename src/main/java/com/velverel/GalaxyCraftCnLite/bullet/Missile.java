/*
 * A homing bullet that turns toward its target every tick.
 */
package com.velverel.GalaxyCraftCnLite.bullet;

import com.velverel.GalaxyCraftCnLite.ship.Ship;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import dorvezo.pulsar.IEntityPool;
import dorvezo.pulsar.model.common.Point;

public class Missile extends Bullet {

	protected Ship target;

	@Override
	public void tick() {
		super.tick();
		track();
	}

	private void track() {
		Point p = target.getSite().getGlobal();
		mover.turnTowards(p.getX(), p.getY());
	}

	public Ship getTarget() {
		return target;
	}

	public void setTarget(Ship target) {
		this.target = target;
	}

	@XStreamAlias("missile")
	public static class Builder extends Bullet.Builder<Missile> {

		@Override
		protected Missile newObject() {
			// Missiles are taken from the shared entity pool rather than constructed.
			return IEntityPool.getInstance().getMissile();
		}

		@Override
		public void doFill(Missile t) {
			super.doFill(t);
		}
	}
}
