/*
 * Temporarily swaps the weapon in one ship slot for a device built from the "device" factory, then
 * puts a held weapon back once the duration runs out. onEffectStart builds the new weapon, hands
 * it the listeners of the weapon it replaces, installs it in the slot and also stores it in the
 * shared BullModel.myShipweapon, keeping the previous shared weapon in myShipweaponHolder.
 * onEffect counts calls and, once time reaches duration, installs the held weapon in the slot
 * again.
 */
package com.velverel.GalaxyCraftCnLite.effection;

import com.velverel.GalaxyCraftCnLite.device.weapon.Weapon;
import com.velverel.GalaxyCraftCnLite.model.BullModel;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.effection.Effection;
import dorvezo.pulsar.factory.FactoryManager;

public class ChangeWeaponEffection extends Effection{

	public String slot;
	
	public String device;
	
	public int duration; 
	
	/**
	 * Built fresh on each start and compared by identity at the end.
	 */
	Weapon newWeapon;
	
	private int time = 0;
	
	public Weapon myShipweaponHolder;//备份MyShip原来的武器，等效果结束后恢复

	@XStreamAlias("changweapon")
	public static class Builder extends Effection.Builder<ChangeWeaponEffection>{
		@XStreamAlias("slot")
		@XStreamAsAttribute
		private String slot;
		@XStreamAlias("device")
		@XStreamAsAttribute
		private String device;
		@XStreamAlias("duration")
		@XStreamAsAttribute
		private Integer duration;

		@Override
		protected ChangeWeaponEffection newObject() {
			return new ChangeWeaponEffection();
		}

		@Override
		protected void doInit() {
			
		}

		@Override
		public void doFill(ChangeWeaponEffection t) {
			if(slot != null){
				t.slot = slot;
			}
			if(device != null){
				t.device = device;
			}
			if(duration != null){
				t.duration = duration;
			}
		}
		
	}

	@Override
	public void onEffectStart(){
		// The device key selects a builder from the "device" factory, and the result is cast to
		// Weapon, so the key must name a weapon.
		newWeapon = (Weapon)((dorvezo.pulsar.factory.Builder) FactoryManager.getInstance()
				.getFactory("device").getBuilder(device)).build();
		
		// Reads the listeners from the weapon still installed, so this has to run before install
		// replaces it.
		newWeapon.setWeaponListener(((Weapon)ship.getSlot(slot).getDevice()).getListeners());//赋予新武器监听器，否则没法打人
		
		ship.getSlot(slot).install(newWeapon);
		
		if(BullModel.myShipweapon instanceof Weapon){
			myShipweaponHolder = (Weapon)BullModel.myShipweapon;
		}
		
		else{
			completed =true;
		}
		
		BullModel.myShipweapon = newWeapon;
		
		started = true;
	}
	@Override
	public void onEffect(){
		if(time < duration){
			time++;
		}
		else{
			completed = true;
			// With duration 3, calls one to three only count up and the fourth restores, so the
			// swap lasts duration plus one calls.
			ship.getSlot(slot).install(myShipweaponHolder);
			
			// The shared weapon is only put back if it still points at this effect's weapon, so a
			// later swap is not undone.
			if(newWeapon == BullModel.myShipweapon){
				BullModel.myShipweapon = myShipweaponHolder;
			}
		}
	}

}
