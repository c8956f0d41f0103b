/*
 * Base for pilots driven by a visiting pass over ships. Its hooks do nothing by default, isRelease
 * returns false, and subclasses supply getTarget for the ship given by setShip.
 */
package com.velverel.GalaxyCraftCnLite.ship.Pilot;

import com.velverel.GalaxyCraftCnLite.ship.Ship;

import java.util.List;

import dorvezo.pulsar.effection.Effection;

public abstract class Pilot {
	public Ship ship;

	public void visitShip(Ship ship) {

	}

	public void startVisitShip() {

	}

	public void endVisitShip() {

	}
	
	public void setEffections(List<Effection> effections) {

	}
	
	public boolean isRelease() {
		return false;
	}

	public abstract Ship getTarget();

	public Ship getShip() {
		return ship;
	}

	public void setShip(Ship ship) {
		this.ship = ship;
	}
	
	
}
