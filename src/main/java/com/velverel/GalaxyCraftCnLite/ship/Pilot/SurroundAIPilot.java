/*
 * Drives a ship at the nearest enemy at full thrust, steering with a sideways angle offset that
 * depends on a per-instance mode, so a group of these pilots spreads around the target. The mode
 * also sets how many passes go by between scans. Each pass runs startVisitShip, then visitShip for
 * each ship, then endVisitShip, which resets the counter.
 */
package com.velverel.GalaxyCraftCnLite.ship.Pilot;

import com.velverel.GalaxyCraftCnLite.ship.Ship;

import java.util.List;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.effection.Effection;
import dorvezo.pulsar.model.common.Point;
import dorvezo.pulsar.model.common.mover.Mover;

public class SurroundAIPilot extends Pilot{

	private Ship target;
	private float nearest;
	private int time = 0;
	float distance;
	
	public float stopDistance = 0;

	public List<Effection> effections;
	
	/**
	 * Shared across instances to hand out modes 1 to 10 in turn: the tenth instance gets mode 10
	 * and resets this to 0, so the eleventh gets 1.
	 */
	private static int count = 0;
	private int mode;
	
	
	public SurroundAIPilot() {
		count++;
		mode = count;
		if(count > 9) {
			count = 0;
		}
	}
	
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
		// With mode 3, the scan runs when time reaches 4, which is every fourth pass.
		if (time > mode) {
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
						
						Mover shipMover = (Mover) this.ship.getMover();

						shipMover.turnTowards(ship.getSite().getX(), ship.getSite().getY());

						this.ship.getEngine().max();
					}else {
						
						if(this.ship.moveOrder != null) {
							this.ship.moveOrder.setCompleted(true);
						}
						
						Mover shipMover = (Mover) this.ship.getMover();
						shipMover.turnTowards(ship.getSite().getX(), ship.getSite().getY());
						this.ship.getEngine().max();
						
						// Even modes shift the heading by +40 and odd modes by -40, after
						// turnTowards has aimed straight at the target.
						if(mode %2 == 0) {
							shipMover.targetAngle += 40;
						}else {
							shipMover.targetAngle -= 40;
						}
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
		if (time > mode) {
			time = 0;

		}
	}

	@Override
	public Ship getTarget() {

		return target;
	}

}
