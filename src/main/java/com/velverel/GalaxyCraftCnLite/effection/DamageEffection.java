/*
 * Subtracts a fixed amount from the ship's hp in a single onEffect call and marks itself completed
 * at once, with the amount read from the value attribute of a damage element.
 */
package com.velverel.GalaxyCraftCnLite.effection;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.effection.Effection;

public class DamageEffection extends Effection {

	private float damage;
	
	public float getDamage() {
		return damage;
	}

	public void setDamage(float damage) {
		this.damage = damage;
	}

	@XStreamAlias("damage")
	public static class Builder extends Effection.Builder<DamageEffection> {

		@XStreamAlias("value")
		@XStreamAsAttribute
		public Float value;

		@Override
		public void doFill(DamageEffection t) {
			// A missing value attribute leaves damage at 0, so the effect takes nothing off.
			if (value != null) {
				t.damage = value;
			}
		}

		@Override
		protected DamageEffection newObject() {
			return new DamageEffection();
		}

		@Override
		protected void doInit() {

		}

	}

	@Override
	public void onEffect() {
		
		ship.setHp(ship.getHp() - damage);
		completed = true;
	}


}
