/*
 * Targets the nearest enemy and reacts to crowding. On every eleventh pass it counts enemies
 * within 500, sums their weight, and picks the heaviest enemy over weight 10 within 200.
 * endVisitShip then fires the shield slot's device when needed and turns toward that heavy ship.
 * target and nearest persist between passes, while the tallies are cleared each pass.
 */
package com.velverel.GalaxyCraftCnLite.ship.Pilot;

import com.velverel.GalaxyCraftCnLite.ship.Ship;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.model.common.Point;

public class DefaultAIPilotRelease extends Pilot{

	private Ship target;
	private Ship turnShip;
	private float nearest;
	private float maxWeight;
	private int time = 0;
	private int count = 0;
	private int weight = 0;
	
	@Override
	public void startVisitShip() {

		if (target != null && !target.isAlive()) {
			target = null;
		}
		
		maxWeight = 0;
		// Cleared every pass, so the turn in endVisitShip happens only on passes where visitShip
		// did its scan.
		turnShip = null;
		
		count = 0;
		weight = 0;
		time++;
	}

	@Override
	public void visitShip(Ship ship) {

		// 当关系为敌对时
		if(time > 10) {
			if (ship != this.ship && ship.getPlayer() != this.ship.getPlayer()
					) {
				
				// 取得当前飞船位置
				Point p1 = ship.getSite().getLocal();
				Point p2 = this.ship.getSite().getLocal();

				float distance = MathLib.distance(p1.getX(), p1.getY(), p2.getX(), p2.getY());

				if(distance < 500) {
					count++;
					weight += ship.getWeight();
				}
				
				if (target == null) {
					target = ship;
					nearest = distance;
				}
				else if(target != ship) {
					if (distance < nearest) {
						target = ship;
						nearest = distance;
					}
				}

				if(distance < 200) {
					if(ship.getWeight() > 10) {
						if(ship.getWeight() > maxWeight) {
							turnShip = ship;
							maxWeight = ship.getWeight();
						}
					}
				}
			}
		}
	}
		

	
	@Override
	public void endVisitShip() {
		if (time > 10) {
			time = 0;

			// For example, 11 nearby enemies or a total weight of 101 fires the shield, and the
			// health test below can fire it a second time in the same pass.
			if(count > 10 || weight > 100) {
				ship.getSlot("shield").getDevice().invoke();
			}

			if(this.ship.getHp() / this.ship.getMaxHp() <= 0.5) {
				ship.getSlot("shield").getDevice().invoke();
			}
		}

		// Turns only when no move order is pending, that is when it is null or completed.
		if(turnShip != null && turnShip.isAlive() && (ship.moveOrder == null || ship.moveOrder.isCompleted())) {
			ship.mover.turnTowards(turnShip.getSite().getX(), turnShip.getSite().getY());
		}
	}

	@Override
	public Ship getTarget() {

		return target;
	}

}
