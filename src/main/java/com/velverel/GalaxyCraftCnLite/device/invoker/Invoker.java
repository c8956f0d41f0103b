/*
 * Contract for the gate that decides when a device may fire: tick advances its state, isReady
 * tests it, invoke uses it up after firing and ready makes it ready at once.
 */
package com.velverel.GalaxyCraftCnLite.device.invoker;

import dorvezo.pulsar.ITick;
import dorvezo.pulsar.factory.XMLBuilder;

/**
 * 触发器
 */
public abstract class Invoker implements ITick {

	/** 是否可以释放 */
	public abstract boolean isReady();
	
	/** 释放 */
	public abstract void invoke();
	
	/** 立即进入可释放状态 */
	public abstract void ready();

	public static abstract class Builder<T extends Invoker> extends XMLBuilder<T> {

	}

}
