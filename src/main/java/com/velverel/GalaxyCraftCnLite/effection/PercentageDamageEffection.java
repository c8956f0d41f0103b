/*
 * Removes a fraction of the ship's max hp in one onEffect call, then completes at once.
 */
package com.velverel.GalaxyCraftCnLite.effection;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.effection.Effection;

public class PercentageDamageEffection extends Effection {

	private float perDamage;

	public float getPerDamage() {
		return perDamage;
	}

	public void setPerDamage(float perDamage) {
		this.perDamage = perDamage;
	}

	@XStreamAlias("percentagedamage")
	public static class Builder extends Effection.Builder<PercentageDamageEffection> {

		@XStreamAlias("value")
		@XStreamAsAttribute
		public Float value;

		@Override
		public void doFill(PercentageDamageEffection t) {
			// Without a value attribute perDamage stays 0 and nothing is taken off.
			if (value != null) {
				t.perDamage = value;
			}
		}

		@Override
		protected PercentageDamageEffection newObject() {
			return new PercentageDamageEffection();
		}

		@Override
		protected void doInit() {

		}

	}

	@Override
	public void onEffect() {
		
		// The cut scales with max hp, not current hp: perDamage 0.1 on a ship with max hp 500
		// takes 50, however much hp it has left.
		ship.setHp(ship.getHp() - ship.getMaxHp() * perDamage);
		completed = true;
	}


}
