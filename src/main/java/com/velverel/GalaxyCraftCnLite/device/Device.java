/*
 * Base class for ship equipment that fires through an Invoker gate. On each tick the invoker
 * advances; a non-manual device then tries to fire at once, and a manual one fires only when
 * invoke is called from outside. Firing needs both invoker.isReady and the subclass's canInvoke;
 * doInvoke runs the effect, then invoker.invoke resets the gate. The nested Builder fills the
 * invoker and the manual flag from XML.
 */
package com.velverel.GalaxyCraftCnLite.device;

import com.velverel.GalaxyCraftCnLite.device.invoker.Invoker;
import com.velverel.GalaxyCraftCnLite.ship.Ship;
import com.velverel.GalaxyCraftCnLite.ship.Slot;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.ITick;
import dorvezo.pulsar.effection.Effection;
import dorvezo.pulsar.factory.XMLBuilder;

/**
 * 设备；手动或自动装置<br>
 * 组合了释放装置；调用器
 */
public abstract class Device implements ITick {
	/** 触发器 */
	protected Invoker invoker;
	/** 手动 */
	protected boolean manual;

	/** 落位 */
	protected Slot slot;

	/** 为了方便直接跟进自动还是手动 */
	public boolean isManual() {
		return manual;
	}

	/** 装备到指定位置 */
	public void onInstall(Slot slot) {
	}

	/** 卸载 */
	public void onRemove(Slot slot) {
	}

	/** 效果发生 */
	public void onEffectionStart(Effection effection) {
	}

	/** 效果发生 */
	public void onEffection(Effection effection) {
	}

	/** 效果结束 */
	public void onEffectionEnd(Effection effection) {
	}

	@Override
	/** 释放检查 */
	public void tick() {
		// The invoker advances for manual devices too, so charge keeps building while the device
		// waits.
		invoker.tick();
		if (!isManual()) {
			invoke();
		}
	}

	/** 触发器就绪且允许时释放 */
	public void invoke() {
		if (invoker.isReady() && canInvoke()) {
			doInvoke();
			invoker.invoke();
		}
	}

	/** 是否允许释放 */
	abstract protected boolean canInvoke();

	/** 释放 */
	abstract protected void doInvoke();

	public Slot getSlot() {
		return slot;
	}

	public void setSlot(Slot slot) {
		this.slot = slot;
	}

	public Ship getShip() {
		// Null when the device has no slot.
		return slot != null ? slot.getShip() : null;
	}

	public Invoker getInvoker() {
		return invoker;
	}

	public static abstract class Builder<T extends Device> extends XMLBuilder<T> {

		@XStreamAlias("invoker")
		protected Invoker.Builder<?> invoker;

		@XStreamAlias("manual")
		@XStreamAsAttribute
		protected Boolean manual;

		@Override
		protected void doInit() {

		}

		@Override
		public void doFill(T t) {
			// The invoker builder has no null check, so filling a device without an invoker entry
			// throws.
			t.invoker = invoker.build();
			// An explicit manual attribute wins; without one, manual becomes true only when
			// linkBuilder is null, and otherwise the field keeps its value.
			if (manual != null)
				t.manual = manual;
			else if (linkBuilder == null)
				t.manual = true;
		}

	}
}
