/*
 * Pauses game time for a set number of calls by raising the shared BullModel.timePause flag on
 * start and clearing it once time reaches duration.
 */
package com.velverel.GalaxyCraftCnLite.effection;

import com.velverel.GalaxyCraftCnLite.model.BullModel;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.effection.Effection;

public class TimeUpEffection extends Effection{

	private int duration;
	
	private int time;
	
	@XStreamAlias("timeup")
	public static class Builder extends Effection.Builder<TimeUpEffection> {
		@XStreamAlias("duration")
		@XStreamAsAttribute
		private Integer duration;
		
		@Override
		public void doFill(TimeUpEffection t) {
			if(duration != null){
				t.duration = duration;
			}
		}

		@Override
		protected TimeUpEffection newObject() {
			return new TimeUpEffection();
		}

		@Override
		protected void doInit() {
			
		}
		
	}

	@Override
	public void onEffectStart(){
		BullModel.timePause = true;
		started = true;
	}

	@Override
	public void onEffect(){
		// With duration 0 the first onEffect call already completes and unpauses; otherwise the
		// pause lasts duration plus one calls.
		if(time < duration){
			time++;
		}
		else{
			completed = true;
			BullModel.timePause = false;
		}
	}
	
	
}
