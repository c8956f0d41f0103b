/*
 * Picks the nearest enemy ship as the target without moving the ship. On every eleventh pass, once
 * the counter exceeds 10, each visited ship of another player is measured and the closest one
 * becomes the target.
 */
package com.velverel.GalaxyCraftCnLite.ship.Pilot;

import com.velverel.GalaxyCraftCnLite.ship.Ship;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.model.common.Point;

public class DefaultAIPilot extends Pilot {

	private Ship target;
	/**
	 * Distance recorded when the target was taken; another enemy replaces the target only if it is
	 * closer than this.
	 */
	private float nearest;
	private int time = 0;

	@Override
	public void startVisitShip() {
		if (target != null && !target.isAlive()) {
			target = null;
		}
		time++;
	}

	@Override
	public void visitShip(Ship ship) {

		// 当关系为敌对时
		if (time > 10 && ship != this.ship && ship.getPlayer() != this.ship.getPlayer()) {

			// 取得当前飞船位置
			Point p1 = ship.getSite().getLocal();
			Point p2 = this.ship.getSite().getLocal();

			float distance = MathLib.distance(p1.getX(), p1.getY(), p2.getX(), p2.getY());

			if (target == null) {
				target = ship;
				nearest = distance;
			} else if (target != ship) {
				if (distance < nearest) {
					target = ship;
					nearest = distance;
				}
			}

		}

	}

	@Override
	public void endVisitShip() {
		if (time > 10) {
			time = 0;

		}
	}

	@Override
	public Ship getTarget() {

		return target;
	}

}
