/*
 * Invokes every device installed on the ship once per onEffect call for a set number of calls.
 * onEffectStart captures the ship's slot list, so it must run before onEffect. Each call then
 * walks that list and calls the invoker of each non-null device, until time reaches duration and
 * the effect completes.
 */
package com.velverel.GalaxyCraftCnLite.effection;

import com.velverel.GalaxyCraftCnLite.device.Device;
import com.velverel.GalaxyCraftCnLite.ship.Slot;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.List;

import dorvezo.pulsar.effection.Effection;

public class InvokeEffection extends Effection{

	public int duration;
	private List<Slot> slots;
	private int slotIndex;
	private Device currentDevice;
	public int time = 0;
	
	@XStreamAlias("Invoke")
	public static class Builder extends Effection.Builder<InvokeEffection> {
		@XStreamAlias("duration")
		@XStreamAsAttribute
		public Integer duration;

		@Override
		public void doFill(InvokeEffection t) {
			if(duration != null){
				t.duration = duration;
			}

		}

		@Override
		protected InvokeEffection newObject() {
			return new InvokeEffection();
		}

		@Override
		protected void doInit() {

		}
	}
	@Override
	public void onEffect(){
		// With duration 2, the devices are invoked on the first two calls and the third call
		// completes the effect.
		if(time < duration){
			time++;
			for(slotIndex = 0;slotIndex < slots.size();slotIndex++){
				currentDevice = slots.get(slotIndex).getDevice();
				// Empty slots hold no device and are skipped.
				if(currentDevice != null){
				currentDevice.getInvoker().invoke();
				}
			}
			
		}
		else{
			onEffectEnd();
		}
	}
	@Override
	public	void onEffectStart(){
		slots = ship.getSlots();
		started = true;
	}
	@Override
	public	void onEffectEnd(){
		completed = true;
	}
}
