/*
 * Turns engine power into speeds on the ship's mover, dividing by the ship's weight so that the
 * same power moves and turns a heavier ship more slowly. idle, max, setSpeedTo and the percentage
 * setters change an output value and push it to the mover right away; onInstall sets turn rate,
 * acceleration and deceleration when the engine is fitted. The engine never fires anything:
 * isManual is forced false and doInvoke is empty. The mover methods dereference getShip without a
 * check, so the engine must sit in a slot on a ship.
 */
package com.velverel.GalaxyCraftCnLite.device;

import com.velverel.GalaxyCraftCnLite.ship.Ship;
import com.velverel.GalaxyCraftCnLite.ship.Slot;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.model.common.mover.BaseMover;

/**
 * 引擎
 * 
 * Mover的力量转换器
 */
public class Engine extends Device {
	protected float maxOutputPower;
	protected float outputPower;
	public float turnPowerOutput;
	protected float maxTurnPowerOutput;

	/** 怠速 */
	public void idle() {
		outputPower = 0;
		setMoverSpeed();
	}

	/** 最大马力 */
	public void max() {
		// Unlike idle, max also reapplies the turn speed.
		outputPower = maxOutputPower;
		setMoverSpeed();
		setMoverTurnSpeed();
	}

	/** 设置moverspeed */
	public void setSpeedTo(float targetSpeed) {
		// calcPower gives weight times speed, the inverse of setMoverSpeed's power over weight,
		// and MathLib.bound limits it with maxOutputPower and 0. For example, weight 10 and speed
		// 3 give 30, and setMoverSpeed divides that back to 3 when it is within the limits.
		outputPower = MathLib.bound(calcPower(targetSpeed), maxOutputPower, 0);
		setMoverSpeed();
	}

	private float calcPower(float targetSpeed) {
		return getShip().getWeight() * targetSpeed;
	}

	/** 百分比 */
	public void setPercentage(float percentage) {
		// No bound is applied here, so 1.5 gives 1.5 times maxOutputPower.
		outputPower = maxOutputPower * percentage;
		setMoverSpeed();
	}

	/** 转向百分比 */
	public void setTurnPercentage(float percentage) {
		turnPowerOutput = maxTurnPowerOutput * percentage;
		setMoverTurnSpeed();
	}

	/** 转向速度 */
	private void setMoverTurnSpeed() {
		Ship ship = getShip();
		// Turn speed is turn power over twice the weight: 40 power on weight 10 gives 2.
		float ts = turnPowerOutput / (ship.getWeight() * 2);

		BaseMover mover = ship.getMover();
		mover.throttleTurn(ts);
	}

	/** 设置转向速度与加减速 */
	@Override
	public void onInstall(Slot slot) {
		// The slot argument is not used; getShip reads the stored slot, so setSlot must run before
		// this call.
		Ship ship = getShip();
		float ts = turnPowerOutput / (ship.getWeight() * 2);
		// Acceleration and deceleration are divided by 8 times the weight squared: acceleration
		// 800 on weight 10 gives 800 / 800 = 1.
		float ma = acceleration / (ship.getWeight() * ship.getWeight() * 8);
		float md = deceleration / (ship.getWeight() * ship.getWeight() * 8);
		BaseMover mover = ship.getMover();
		mover.throttleTurn(ts);
		mover.setMoveAcceleration(ma);
		mover.setMoveDeceleration(md);
	}

	/** 移速 */
	private void setMoverSpeed() {
		Ship ship = getShip();
		float ms = outputPower / ship.getWeight();

		BaseMover mover = ship.getMover();
		mover.throttleMove(ms);
	}

	@XStreamAlias("engine")
	public static class Builder extends Device.Builder<Engine> {

		@XStreamAsAttribute
		@XStreamAlias("powerOutput")
		public Float maxPowerOutput;

		@XStreamAsAttribute
		@XStreamAlias("turnPowerOutput")
		public Float turnPowerOutput;

		@XStreamAsAttribute
		@XStreamAlias("Acceleration")
		public Float acceleration;

		@XStreamAsAttribute
		@XStreamAlias("Deceleration")
		public Float deceleration;

		@Override
		public void doFill(Engine t) {
			super.doFill(t);
			// An attribute left unset leaves its field unchanged.
			if (maxPowerOutput != null)
				t.maxOutputPower = maxPowerOutput;
			if (turnPowerOutput != null)
				t.turnPowerOutput = t.maxTurnPowerOutput = turnPowerOutput;

			if (acceleration != null)
				t.acceleration = acceleration;

			if (deceleration != null)
				t.deceleration = deceleration;
		}

		@Override
		protected Engine newObject() {
			return new Engine();
		}

	}

	@Override
	protected boolean canInvoke() {
		return true;
	}

	protected float acceleration;
	protected float deceleration;

	@Override
	protected void doInvoke() {
	}

	/**
	 * Always automatic, so each tick calls invoke; canInvoke is true and doInvoke is empty, so
	 * firing only resets the invoker.
	 */
	@Override
	public boolean isManual() {
		return false;
	}

}
