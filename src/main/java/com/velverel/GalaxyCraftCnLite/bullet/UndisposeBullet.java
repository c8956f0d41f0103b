/*
 * A bullet that survives hits: it leaves an effect at its own position and angle on each ship it
 * strikes. It only disappears when its lifetime ends.
 */
package com.velverel.GalaxyCraftCnLite.bullet;

import com.velverel.GalaxyCraftCnLite.ship.Ship;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import dorvezo.pulsar.fx.FX;
import dorvezo.pulsar.model.common.mover.SampleMover;

public class UndisposeBullet extends Bullet {

	@Override
	public void hit(Ship ship) {
		FX fx = buildDisposeFX();
		if (fx != null) {
			fx.isAbs = false;
			ship.getFxSystem().addFX(fx);
			fx.getSite().setGlobal(site.getX(), site.getY());
			fx.getSite().setAngle(site.getAngle());
		}
	}

	/**
	 * The XML element name is capitalised, unlike the other bullet aliases.
	 */
	@XStreamAlias("UndisposeBullet")
	public static class Builder extends Bullet.Builder<UndisposeBullet> {
		@Override
		protected UndisposeBullet newObject() {
			return new UndisposeBullet();
		}

		@Override
		public void doFill(UndisposeBullet t) {
			super.doFill(t);
			t.mover = new SampleMover(t.site);
		}
	}

}
