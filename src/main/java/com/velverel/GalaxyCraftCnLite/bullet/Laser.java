/*
 * A bullet whose hit leaves an effect but does not dispose it, so it keeps going until its
 * lifetime runs out.
 */
package com.velverel.GalaxyCraftCnLite.bullet;

import com.velverel.GalaxyCraftCnLite.ship.Ship;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import dorvezo.pulsar.fx.FX;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.model.common.mover.SampleMover;

public class Laser extends Bullet {

	@Override
	public void render(Frame frame) {
		super.render(frame);
	}

	@Override
	public void hit(Ship ship) {
		FX fx = buildDisposeFX();
		if (fx != null) {
			ship.getFxSystem().addFX(fx);
			fx.getSite().copyGlobalFrom(ship.getSite());
		}
	}

	@XStreamAlias("laser")
	public static class Builder extends Bullet.Builder<Laser> {
		@Override
		protected Laser newObject() {
			return new Laser();
		}

		@Override
		public void doFill(Laser t) {
			super.doFill(t);
			// Each fill gives the laser a new SampleMover bound to its own site.
			t.mover = new SampleMover(t.site);
		}
	}

}
