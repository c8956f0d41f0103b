/*
 * Contract for a formation: assign ships positions around a destination and heading, and fill a
 * shared effection list.
 */
package com.velverel.GalaxyCraftCnLite.order.formation;

import com.velverel.GalaxyCraftCnLite.ship.Ship;

import java.util.List;

import dorvezo.pulsar.effection.Effection;

public interface Formation {

	public void onEffect(List<Ship> ships, float desX, float desY, float angle);
	
	public void setEffections(List<Effection> effections); 
	
}
