/*
 * Steers a ship against the nearest enemy. On every ninth pass it scans enemies and keeps the
 * closest as its target. When it visits that target, it either chases it with a move order or,
 * once within stopDistance, veers off at full thrust. startVisitShip drops a dead target and
 * counts passes, visitShip runs for each ship, and endVisitShip resets the counter.
 */
package com.velverel.GalaxyCraftCnLite.ship.Pilot;

import com.velverel.GalaxyCraftCnLite.order.MoveOrder;
import com.velverel.GalaxyCraftCnLite.ship.Ship;

import java.util.List;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.effection.Effection;
import dorvezo.pulsar.model.common.Point;

public class CircleAIPilot extends Pilot{

	private Ship target;
	/**
	 * Distance recorded when the target was chosen and not refreshed on later visits, so a rival
	 * takes over only if it is closer than this value.
	 */
	private float nearest;
	private int time = 0;
	float distance;
	
	/**
	 * At the default 0, the close-range branch runs only at a distance of exactly 0.
	 */
	public float stopDistance = 0;

	public List<Effection> effections;

	@Override
	public void startVisitShip() {
		if (target != null && !target.isAlive()) {
			target = null;
			
			ship.getEngine().idle();
		}
		time++;
	}

	@Override
	public void visitShip(Ship ship) {
		// time reaches 9 on the ninth pass after each reset, and endVisitShip then sets it back to
		// 0.
		if (time > 8) {
			if (ship != this.ship && ship.getPlayer() != this.ship.getPlayer()
					) {

				// 取得当前飞船位置
				Point p1 = ship.getSite().getLocal();
				Point p2 = this.ship.getSite().getLocal();

				distance = MathLib.distance(p1.getX(), p1.getY(), p2.getX(), p2.getY());

				if (target == null) {
					target = ship;
					nearest = distance;
				} else if (target != ship) {
					if (distance < nearest) {
						target = ship;
						nearest = distance;
					}
				}else {
					if(distance <= stopDistance) {
						
						if(this.ship.moveOrder != null) {
							this.ship.moveOrder.setCompleted(true);
						}
						// Aims 30 below the current angle each time this runs, so repeated passes
						// keep curving the ship.
						this.ship.mover.turn(this.ship.getSite().getAngle() - 30);
						this.ship.getEngine().max();
					}else {
						// 移动到有需要的位置
						MoveOrder order = new MoveOrder();
						order.setX(ship.getSite().getX());
						order.setY(ship.getSite().getY());
						order.setOffset(50);
						order.setShip(this.ship);

						this.ship.setMoveOrder(order);
						// The effections list must have been supplied through setEffections before
						// a move order is issued.
						effections.add(order);
					}
				}

			}
		}
	}

	@Override
	public void setEffections(List<Effection> effections) {
		this.effections = effections;
	}

	@Override
	public void endVisitShip() {
		if (time > 8) {
			time = 0;

		}
	}

	@Override
	public Ship getTarget() {

		return target;
	}

}
