/*
 * Deals damage over time as a fraction of the ship's max hp, applied once every 35 onEffect calls
 * for as long as the effect is kept running.
 */
package com.velverel.GalaxyCraftCnLite.effection;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.effection.Effection;

public class DurationDamageEffection extends Effection{
	private float percentageDamage;

	private int time;
	
	public float getDamage() {
		return percentageDamage;
	}

	public void setDamage(float damage) {
		this.percentageDamage = damage;
	}

	@XStreamAlias("durationdamage")
	public static class Builder extends Effection.Builder<DurationDamageEffection> {

		@XStreamAlias("value")
		@XStreamAsAttribute
		public Float value;

		@Override
		public void doFill(DurationDamageEffection t) {
			if (value != null) {
				t.percentageDamage = value;
			}
		}

		@Override
		protected DurationDamageEffection newObject() {
			return new DurationDamageEffection();
		}

		@Override
		protected void doInit() {

		}

	}

	@Override
	public void onEffect() {
		// time climbs from 0 to 34 over 34 calls; the 35th call sees 34 > 33, deals damage and
		// resets. With maxHp 200 and value 0.05, each hit removes 10 hp.
		if(time > 33){
			time = 0;
			ship.setHp(ship.getHp() - ship.getMaxHp() * percentageDamage);
		}
		else{
			time ++;
		}
	}
}
