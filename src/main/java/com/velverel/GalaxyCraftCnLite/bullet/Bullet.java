/*
 * Base bullet that lives for a fixed number of ticks. On hitting a ship it leaves an effect on
 * that ship and disposes itself.
 */
package com.velverel.GalaxyCraftCnLite.bullet;

import com.velverel.GalaxyCraftCnLite.device.weapon.Weapon;
import com.velverel.GalaxyCraftCnLite.player.Player;
import com.velverel.GalaxyCraftCnLite.ship.Ship;

import dorvezo.pulsar.Entity;
import dorvezo.pulsar.fx.FX;

public abstract class Bullet extends Entity {

	/** 武器 */
	protected Weapon weapon;
	/** 存活时间 */
	protected int liveTime;

	/** 当前时间 */
	public int current;

	/**
	 * current starts at 0, so the bullet is disposed on tick liveTime+1.
	 */
	@Override
	public void tick() {
		super.tick();
		current += 1;
		if (current > liveTime) {
			dispose();
		}
	}

	/**
	 * The dispose effect goes into the ship's effect system at the bullet's own position and
	 * angle, with isAbs cleared. The bullet is then disposed.
	 */
	public void hit(Ship ship) {
		FX fx = buildDisposeFX();
		if (fx != null) {
			fx.isAbs = false;
			ship.getFxSystem().addFX(fx);
			fx.getSite().setGlobal(site.getX(), site.getY());
			fx.getSite().setAngle(site.getAngle());
		}
		dispose();
	}

	public Weapon getWeapon() {
		return weapon;
	}

	public void setWeapon(Weapon weapon) {
		this.weapon = weapon;
	}

	@Override
	public Player getPlayer() {
		return player;
	}

	@Override
	public void setPlayer(Player player) {
		this.player = player;
	}

	public int getLiveTime() {
		return liveTime;
	}

	public void setLiveTime(int liveTime) {
		this.liveTime = liveTime;
	}

	public abstract static class Builder<T extends Bullet> extends
			Entity.Builder<T> {
	}
}
