/*
 * Describes a short-lived entity that carries effect builders. Its XStream-mapped Builder creates
 * the entity, hands over the effect builders and an optional lifetime, and attaches a SampleMover
 * at the entity's site. After that, tick drives effects and movement each frame until the lifetime
 * runs out.
 */
package com.velverel.GalaxyCraftCnLite.item;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.Entity;
import dorvezo.pulsar.effection.Effection;
import dorvezo.pulsar.model.common.mover.SampleMover;

public class Item extends Entity {
	/**
	 * 效果生成器
	 */
	protected List<Effection.Builder<?>> effectionBuilders;
	public int livetime;
	private int time=0;
	
	public List<Effection.Builder<?>> getEffectionBuilders() {
		return effectionBuilders;
	}
	
	@Override
	public void tick() {
		fxSystem.tick();
		notifyOnMove();
		// time only grows while it is at most livetime, so alive turns false on tick livetime+2;
		// with livetime 3, ticks one to four raise time to 4 and tick five ends the item.
		if(time > livetime) alive = false;
		else time++;
	}
	@XStreamAlias("item")
	public static class Builder extends Entity.Builder<Item>{
		/**
		 * 持续时长
		 */
		@XStreamAlias("livetime")
		@XStreamAsAttribute
		private Integer livetime;
		
		/**
		 * 效果生成器
		 */
		@XStreamImplicit
		public List<Effection.Builder<?>> effectionBuilders = new ArrayList<Effection.Builder<?>>();

		@Override
		protected Item newObject() {
			return new Item();
		}

		@Override
		public void doFill(Item item) {
			super.doFill(item);
			// Appends to any list the superclass fill already left on the item; otherwise copies
			// into a new list instead of handing over the builder's own list.
			if (item.effectionBuilders != null) {
				item.effectionBuilders.addAll(effectionBuilders);
			} else {
				item.effectionBuilders = new ArrayList<Effection.Builder<?>>(effectionBuilders);
			}
			if(livetime!=null)
				item.livetime = livetime;
			item.mover = new SampleMover(item.site);
		}

	}
}
