/*
 * Invoker whose methods are all empty and whose isReady always returns false, so a device using it
 * never fires through Device.invoke.
 */
package com.velverel.GalaxyCraftCnLite.device.invoker;

/**
 * 连续发射控制
 */
public class LaserInvoker extends Invoker {
	private float chargeRate;
	private float maxCharge;

	@Override
	public void tick() {

	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void invoke() {
	}

	@Override
	public void ready() {

	}

}
