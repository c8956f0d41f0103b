/*
 * Models a ship as an entity with hit points, range, weight, a pilot and named slots that hold
 * devices. Each tick runs the entity tick, disposes the ship once hp is zero or below, asks the
 * single listener to visit the pilot, and then ticks every slot in order. Two XML builders make
 * ships. ShipHullBuilder fills in hull stats, picks a pilot by name and builds slots. Builder
 * looks up a hull builder and device builders by name in doInit, then installs each device into
 * its named slot.
 */
package com.velverel.GalaxyCraftCnLite.ship;

import com.velverel.GalaxyCraftCnLite.device.Device;
import com.velverel.GalaxyCraftCnLite.device.Engine;
import com.velverel.GalaxyCraftCnLite.device.weapon.Weapon;
import com.velverel.GalaxyCraftCnLite.order.MoveOrder;
import com.velverel.GalaxyCraftCnLite.ship.Pilot.CircleAIPilot;
import com.velverel.GalaxyCraftCnLite.ship.Pilot.DefaultAIPilot;
import com.velverel.GalaxyCraftCnLite.ship.Pilot.DefaultAIPilotRelease;
import com.velverel.GalaxyCraftCnLite.ship.Pilot.Pilot;
import com.velverel.GalaxyCraftCnLite.ship.Pilot.SurroundAIPilot;
import com.velverel.GalaxyCraftCnLite.ship.Pilot.TrackAIPilot;
import com.velverel.GalaxyCraftCnLite.ship.Pilot.TrackAIPilotRelease;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.Entity;
import dorvezo.pulsar.factory.FactoryManager;
import dorvezo.pulsar.factory.IFactory;

/**
 * 飞船类
 *
 */
public class Ship extends Entity {

	/**
	 * Only one listener is kept: adding replaces the previous one, and removing clears it whatever
	 * argument is passed. notifyVisitPilot calls it on every tick, so it has to be set before the
	 * first tick.
	 */
	protected IShipListener shipListener;

	// 生命值
	protected float hp;
	// 最大生命值
	protected float maxHp;
	// 最优射程
	protected float optimizedRange;
	// 质量
	protected float weight;
	// 驾驶员
	protected Pilot pilot;
	private int iterator = 0;

	// 接受编队命令
	public MoveOrder moveOrder = null;

	/**
	 * Slots stay in insertion order, and getSlot returns the first one with a matching name, so a
	 * later slot with a duplicate name is never found.
	 */
	protected List<Slot> slots = new ArrayList<Slot>();

	public void addShipListener(IShipListener listener) {
		shipListener = listener;
	}

	public void removeShipListener(IShipListener listener) {
		shipListener = null;
	}

	/**
	 * The life check runs before the pilot visit, so a ship whose hp reached zero is disposed in
	 * that same tick, and its pilot and slots are still visited afterwards in this call.
	 */
	public void tick() {
		super.tick();
		liveCheck();
		notifyVisitPilot();
		for (int i = 0; i < slots.size(); i++) {
			slots.get(i).tick();
		}
	}

	/**
	 * 生命值归零
	 */
	private void liveCheck() {
		if (hp <= 0) {
			dispose();
		}
	}

	protected void notifyVisitPilot() {
		shipListener.visitPilot(pilot);
	}
	/**
	 * 获取引擎插槽
	 */
	public Slot getEngineSlot() {
		return getSlot(Slot.ENGINE);
	}

	public Slot getPrimaryWeaponSlot() {
		return getSlot(Slot.PRIMARY_WEAPON);
	}

	/**
	 * Returns null when there is no slot named Slot.ENGINE or that slot is empty; otherwise the
	 * installed device is cast to Engine, which throws ClassCastException if another kind of
	 * device is there.
	 */
	public Engine getEngine() {
		Slot slot = getEngineSlot();
		return (slot == null || slot.isEmpty()) ? null : ((Engine) slot
				.getDevice());
	}

	public Weapon getPrimaryWeapon() {
		Slot slot = getPrimaryWeaponSlot();
		return (slot == null || slot.isEmpty()) ? null : ((Weapon) slot
				.getDevice());
	}

	/**
	 * Links the slot back to this ship and parents the slot's site to the ship's site, so slot
	 * positions follow the ship; the slot must already have a site, which Slot.Builder.doFill
	 * sets.
	 */
	public void addSlot(Slot slot) {
		slots.add(slot);
		slot.setShip(this);
		slot.getSite().setParent(site);
	}

	/**
	 * Linear search by exact, case-sensitive name; returns null if no slot matches.
	 */
	public Slot getSlot(String key) {
		int iterator = 0;
		Slot slot;
		while (iterator < slots.size()) {
			slot = slots.get(iterator);
			if (slot.getName().equals(key)) {
				return slot;
			}
			iterator++;
		}
		return null;
	}

	/**
	 * Marks any previous move order completed before storing the new one, so only the newest
	 * formation order keeps steering; passing null cancels the current order and leaves none.
	 */
	public void setMoveOrder(MoveOrder moveOrder) {
		if (null != this.moveOrder) {
			this.moveOrder.setCompleted(true);
		}
		this.moveOrder = moveOrder;
	}
	
	/**
	 * The device is invoked only when the slot exists, holds a device, and that device reports
	 * itself as manual; in every other case nothing happens.
	 */
	public void operation(String slotName){
	    Slot slot = getSlot(slotName);
	    if(slot != null && !slot.isEmpty()){
	        Device device = slot.getDevice();
	        if(device.isManual()){
	            device.invoke();
	        }
	    }
	}
	/**
	 * get & set
	 */

	public float getMaxHp() {
		return maxHp;
	}

	public void setMaxHp(float maxHp) {
		this.maxHp = maxHp;
	}

	public float getHp() {
		return hp;
	}

	/**
	 * Clamps into [0, maxHp]: with maxHp 100, 150 becomes 100 and -5 becomes 0. The current maxHp
	 * is used, so set maxHp first.
	 */
	public void setHp(float hp) {
		if (hp > maxHp) {
			this.hp = maxHp;
		} else if (hp < 0) {
			this.hp = 0;
		} else {
			this.hp = hp;
		}
	}

	public float getOptimizedRange() {
		return optimizedRange;
	}

	public void setOptimizedRange(float optimizedRange) {
		this.optimizedRange = optimizedRange;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public Pilot getPilot() {
		return pilot;
	}

	/**
	 * Also points the pilot back at this ship, so the pilot must not be null.
	 */
	public void setPilot(Pilot pilot) {
		this.pilot = pilot;
		pilot.setShip(this);
	}

	public List<Slot> getSlots() {
		return slots;
	}

	public interface IShipListener {
		/**
		 * Called once per tick with the ship's current pilot.
		 */
		public void visitPilot(Pilot pilot);
	}

	@XStreamAlias("shipHull")
	public static class ShipHullBuilder extends Entity.Builder<Ship> {
		@XStreamAsAttribute
		@XStreamAlias("weight")
		protected Float weight;

		@XStreamAsAttribute
		@XStreamAlias("maxHp")
		protected Float maxHp;
		@XStreamAsAttribute
		@XStreamAlias("pilot")
		protected String pilot;
		@XStreamAlias("distance")
		@XStreamAsAttribute
		protected Float distance;

		@XStreamImplicit
		private List<Slot.Builder> slots = new ArrayList<Slot.Builder>();

		/**
		 * Boxed fields stay null when an attribute is absent, so only the values given overwrite
		 * the ship, and setting maxHp also refills hp to full. The pilot string picks the pilot
		 * class, and an unknown or missing value gets DefaultAIPilot. distance is applied only to
		 * track, circle, surround and trackrelease pilots. Slots are built fresh from their
		 * builders on each fill.
		 */
		@Override
		public void doFill(Ship t) {
			super.doFill(t);
			if (maxHp != null) {
				t.maxHp = maxHp;
				t.hp = t.maxHp;
			}
			if (weight != null) {
				t.weight = weight;
			}
			if ("track".equals(pilot)) {
				TrackAIPilot tp = new TrackAIPilot();
				t.setPilot(tp);
				if (distance != null) {
					tp.stopDistance = distance;
				}
			} else if ("circle".equals(pilot)) {
				CircleAIPilot tp = new CircleAIPilot();
				t.setPilot(tp);
				if (distance != null) {
					tp.stopDistance = distance;
				}
			} else if ("surround".equals(pilot)) {
				SurroundAIPilot tp = new SurroundAIPilot();
				t.setPilot(tp);
				if (distance != null) {
					tp.stopDistance = distance;
				}
			} else if ("release".equals(pilot)) {
				DefaultAIPilotRelease tp = new DefaultAIPilotRelease();
				t.setPilot(tp);
			} else if ("trackrelease".equals(pilot)) {
				TrackAIPilotRelease tp = new TrackAIPilotRelease();
				t.setPilot(tp);
				if (distance != null) {
					tp.stopDistance = distance;
				}
			} else {
				t.setPilot(new DefaultAIPilot());
			}
			for (Slot.Builder slotBuilder : slots) {
				t.addSlot(slotBuilder.build());
			}
		}

		@Override
		protected Ship newObject() {
			return new Ship();
		}
	}

	/**
	 * Ship description that names a hull and lists plug entries, each mapping a slot name to a
	 * device name.
	 */
	@XStreamAlias("ship")
	public static class Builder extends Entity.Builder<Ship> {
		@XStreamAlias("shipHull")
		@XStreamAsAttribute
		private String shipHull;
		@XStreamAlias("optimizedRange")
		@XStreamAsAttribute
		private Float optimizedRange;
		@XStreamImplicit
		private List<SlotDeviceRelation> devices = new ArrayList<SlotDeviceRelation>();
		@XStreamOmitField
		private ShipHullBuilder shipHullBuilder;

		/**
		 * Creates the ship by building the resolved hull, which already carries its stats, pilot
		 * and slots; returns null when doInit resolved no hull.
		 */
		@Override
		protected Ship newObject() {
			return shipHullBuilder != null ? shipHullBuilder.build() : null;
		}

		@Override
		public void doFill(Ship t) {
			super.doFill(t);
			if (optimizedRange != null) {
				t.optimizedRange = optimizedRange;
			}

			// Each plug builds a new device and installs it into the hull slot it names, so every
			// plug's slot name must match a slot defined by the hull.
			if (devices != null) {
				for (SlotDeviceRelation slotDeviceRelation : devices) {
					t.getSlot(slotDeviceRelation.slot).install(
							slotDeviceRelation.deviceBuilder.build());
				}
			}
		}

		// 第一次创建时将要用到的
		@Override
		protected void doInit() {
			super.doInit();
			// Resolves names to builders once: the hull builder from the shipHull factory and each
			// plug's device builder from the device factory. They are cached in fields that
			// XStream omits, so XML never sets them.
			if (shipHull != null) {
				shipHullBuilder = (ShipHullBuilder) FactoryManager.getInstance()
						.getFactory("shipHull").getBuilder(shipHull);
			}
			if (devices != null) {
				IFactory<Device.Builder<?>> df = (IFactory<Device.Builder<?>>) FactoryManager
						.getInstance().getFactory("device");
				for (SlotDeviceRelation slotDeviceRelation : devices) {
					slotDeviceRelation.deviceBuilder = df
							.getBuilder(slotDeviceRelation.device);
				}
			}
		}

		@XStreamAlias("plug")
		private static class SlotDeviceRelation {
			@XStreamAsAttribute
			@XStreamAlias("slot")
			private String slot;
			@XStreamAsAttribute
			@XStreamAlias("device")
			private String device;
			@XStreamOmitField
			private Device.Builder<?> deviceBuilder;
		}
	}

}
