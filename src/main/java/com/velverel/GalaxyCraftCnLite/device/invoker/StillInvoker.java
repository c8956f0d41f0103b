/*
 * Invoker with no cost or cooldown: isReady always returns true, and tick, invoke and ready do
 * nothing, so whether the device fires depends only on its canInvoke.
 */
package com.velverel.GalaxyCraftCnLite.device.invoker;

/**
 * 无动力消耗触发器
 */
public class StillInvoker extends Invoker {

	public StillInvoker() {
	}

	@Override
	public void tick() {
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void invoke() {

	}
	
	@Override
	public void ready() {
	}

	/**
	 * Reads no attributes and only makes a new instance.
	 */
	public static class Builder extends Invoker.Builder<StillInvoker> {

		@Override
		public void doFill(StillInvoker t) {
		}

		@Override
		protected void doInit() {
		}

		@Override
		protected StillInvoker newObject() {
			return new StillInvoker();
		}

	}
}
