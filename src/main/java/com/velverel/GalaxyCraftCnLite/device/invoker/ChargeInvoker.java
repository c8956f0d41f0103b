/*
 * Gate that adds chargeRate to a charge on each tick, capped at maxCharge, and is ready only when
 * the charge is full; firing empties it. For example, with rate 2 and max 10 it is ready again
 * five ticks after firing.
 */
package com.velverel.GalaxyCraftCnLite.device.invoker;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * 充能触发器
 */
public class ChargeInvoker extends Invoker {
	protected float chargeRate;
	protected float currentCharge;
	protected float maxCharge;

	@Override
	public void tick() {
		currentCharge += chargeRate;
		if (currentCharge > maxCharge)
			currentCharge = maxCharge;
	}

	@Override
	public boolean isReady() {
		// Exact float equality holds because tick sets the charge to exactly maxCharge on
		// overshoot.
		return currentCharge == maxCharge;
	}

	@Override
	public void invoke() {
		currentCharge = 0;
	}
	
	@Override
	public void ready() {
		currentCharge = maxCharge;
	}

	@XStreamAlias("chargeInvoker")
	public static class Builder extends Invoker.Builder<ChargeInvoker> {

		@XStreamAlias("chargeRate")
		@XStreamAsAttribute
		protected Float chargeRate;
		@XStreamAlias("maxCharge")
		@XStreamAsAttribute
		protected Float maxCharge;

		@Override
		public void doFill(ChargeInvoker t) {
			// If maxCharge stays 0, the charge is clamped to 0 and the invoker counts as ready on
			// every tick.
			if (maxCharge != null)
				t.maxCharge = maxCharge;
			if (chargeRate != null)
				t.chargeRate = chargeRate;
		}

		@Override
		protected void doInit() {

		}

		@Override
		protected ChargeInvoker newObject() {
			return new ChargeInvoker();
		}

	}

}
