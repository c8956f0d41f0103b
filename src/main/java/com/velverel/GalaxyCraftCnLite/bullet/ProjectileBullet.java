/*
 * A straight-flying bullet, taken from the shared entity pool. Each fill attaches a new
 * SampleMover bound to the bullet's site, so a reused object gets a fresh mover.
 */
package com.velverel.GalaxyCraftCnLite.bullet;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import dorvezo.pulsar.IEntityPool;
import dorvezo.pulsar.model.common.mover.SampleMover;

public class ProjectileBullet extends Bullet {

	@XStreamAlias("projectileBullet")
	public static class Builder extends Bullet.Builder<ProjectileBullet> {

		@Override
		protected ProjectileBullet newObject() {
			return IEntityPool.getInstance().getProjectileBullet();
		}

		@Override
		public void doFill(ProjectileBullet t) {
			super.doFill(t);
			t.mover = new SampleMover(t.site);
		}
	}
}
