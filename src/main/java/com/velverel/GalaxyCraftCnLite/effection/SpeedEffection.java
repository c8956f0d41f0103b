/*
 * Holds a ship in place for a set number of calls while showing a graphic. Start adds the facade
 * graphic at the ship centre. Each onEffect call sets move and turn speed to zero until time
 * reaches duration, and onEffectEnd removes the graphic and, if a move order is still pending,
 * puts the engine back to max.
 */
package com.velverel.GalaxyCraftCnLite.effection;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.effection.Effection;
import dorvezo.pulsar.factory.FactoryManager;
import dorvezo.pulsar.fx.GElementFX;
import dorvezo.pulsar.gfx.gelement.GElement;

public class SpeedEffection extends Effection{
	
	public float percentage;
	
	public int duration;
	public int time = 0;
	
	private GElementFX fx;
	public GElement.Builder<?> facade;
	

	@XStreamAlias("Speed")
	public static class Builder extends Effection.Builder<SpeedEffection>{
		@XStreamAlias("percentage")
		@XStreamAsAttribute
		public Float percentage;
		
		@XStreamAlias("duration")
		@XStreamAsAttribute
		public Integer duration;
		
		@XStreamAlias("facade")
		@XStreamAsAttribute
		public String facadeKey;
		@Override
		protected SpeedEffection newObject() {
			return new SpeedEffection();
		}

		@Override
		protected void doInit() {
			
		}

		@Override
		public void doFill(SpeedEffection t) {
			if(percentage != null){
				t.percentage = percentage;
			}
			if(duration != null){
				t.duration = duration;
			}
			if(facadeKey != null){
				t.facade = FactoryManager.getInstance()
						.getGFactory().getBuilder(facadeKey);
			}
		}
		
	}
	@Override
	public void onEffect(){
		if(time < duration){
			time++;
			// Set again on every call, so speed changes made elsewhere during the effect are
			// overridden on the next call.
			ship.getMover().setMoveSpeed(0.0f);
			ship.getMover().setTurnSpeed(0.0f);
			
		}
		else{
			onEffectEnd();
		}
	}
	@Override
	public void onEffectStart(){
		fx = new GElementFX(facade.build());
			fx.getSite().setLocation(0, 0);
			ship.getFxSystem().addFX(fx);
		started = true;
	}
	@Override
	public void onEffectEnd(){
		// The engine is restarted only when moveOrder exists and is not completed; with no order,
		// or with a finished one, it is left as it is.
		if(!((ship.moveOrder == null) || ship.moveOrder.isCompleted())){
			ship.getEngine().max();
		}
		fx.setAlive(false);
		
		completed =true;
	}
	
}
