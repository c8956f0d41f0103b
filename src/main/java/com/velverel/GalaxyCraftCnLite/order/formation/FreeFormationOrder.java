/*
 * Spreads ships into a grid that is laid out in the frame of a site placed at the destination and
 * rotated by the given angle. Each ship gets a new MoveOrder with an offset of 50. That order
 * replaces the ship's previous move order and is appended to the shared effection list, which must
 * be set before onEffect.
 */
package com.velverel.GalaxyCraftCnLite.order.formation;

import com.velverel.GalaxyCraftCnLite.order.MoveOrder;
import com.velverel.GalaxyCraftCnLite.ship.Ship;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.effection.Effection;
import dorvezo.pulsar.model.common.Site;

/**
 * 编队集体命令
 */


public class FreeFormationOrder implements Formation {

	protected List<Ship> ships = new ArrayList<Ship>();
	
	public List<Effection> effections;
	
	public FreeFormationOrder(List<Effection> effections){
		this.effections = effections;
	}
	
	public void onEffect(List<Ship> ships, float desX, float desY, float angle) {
		int size = ships.size();
		int i = 0;
		Site des = new Site();
		des.setLocation(desX, desY);
		Site child = new Site();
		// The child site is reused for every ship; its global position depends on des, which
		// carries the location and the angle.
		child.setParent(des);
		des.setAngle(angle);
		for(;i<size; i++){
			final int row = (i/10);
			final int col = (i%10);
			MoveOrder moveOrder = new MoveOrder();
			// Rows hold 10 ships, and even and odd indices alternate sides in 40-unit steps: i=0
			// gives y 40, i=1 gives y -40, i=3 gives y -80, and i=12 gives row 1, so x 40 and y
			// 80.
			if (i%2 == 0) {child.setY((col/2+1)*40);}
			else {child.setY(-(col/2+1)*40);}
			child.setX(row*40);
			moveOrder.setX(child.getGlobal().getX());
			moveOrder.setY(child.getGlobal().getY());
			moveOrder.setOffset(50);
			moveOrder.setShip(ships.get(i));
			ships.get(i).setMoveOrder(moveOrder);
			effections.add(moveOrder);
		}
		
	}

	public void setEffections(List<Effection> effections) {
		this.effections = effections;
	}

}
