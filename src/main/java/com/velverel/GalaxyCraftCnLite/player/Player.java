/*
 * Holds a player's numeric id and at most one current order, set and read through plain accessors.
 */
package com.velverel.GalaxyCraftCnLite.player;

import com.velverel.GalaxyCraftCnLite.order.Order;

public class Player {

	protected int id;
	
	private Order order = null;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

}
