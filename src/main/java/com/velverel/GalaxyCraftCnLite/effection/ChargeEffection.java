/*
 * Drives a ship straight on at a fixed speed over a set distance while showing a graphic.
 * onEffectStart adds the facade graphic and turns distance into a number of calls. Each onEffect
 * call then forces the move speed and zeroes turning until that count is reached, and onEffectEnd
 * puts the engine back to max and retires the graphic.
 */
package com.velverel.GalaxyCraftCnLite.effection;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.effection.Effection;
import dorvezo.pulsar.factory.FactoryManager;
import dorvezo.pulsar.fx.GElementFX;
import dorvezo.pulsar.gfx.gelement.GElement;

public class ChargeEffection extends Effection{
	
	public float speed;
	public float distance;
	
	private int time;
	private int duration;
	
	private GElementFX fx;
	/**
	 * Resolved from the graphics factory by key and built on start, so a charge element needs a
	 * facade attribute.
	 */
	public GElement.Builder<?> facade;
	

	@XStreamAlias("charge")
	public static class Builder extends Effection.Builder<ChargeEffection>{
		@XStreamAlias("speed")
		@XStreamAsAttribute
		public Float speed;
		
		@XStreamAlias("distance")
		@XStreamAsAttribute
		public Integer distance;
		
		@XStreamAlias("facade")
		@XStreamAsAttribute
		public String facadeKey;
		@Override
		protected ChargeEffection newObject() {
			return new ChargeEffection();
		}

		@Override
		protected void doInit() {
			
		}

		@Override
		public void doFill(ChargeEffection t) {
			if(speed != null){
				t.speed = speed;
			}
			
			if(distance != null){
				t.distance = distance;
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
			ship.getMover().setMoveSpeed(speed);
			// Zero turn speed keeps the charge on a straight line.
			ship.getMover().setTurnSpeed(0.0f);
		}
		else{
			onEffectEnd();
		}
	}

	@Override
	public void onEffectStart(){
		fx = new GElementFX(facade.build());
		fx.getSite().setLocation(-45, 0);
		ship.getFxSystem().addFX(fx);
		// The float result is truncated: distance 300 at speed 6 gives 50 calls, and a result of
		// 7.9 becomes 7.
		duration = (int) (distance / speed);
	}
	@Override
	public void onEffectEnd(){
		ship.getEngine().max();
		fx.setAlive(false);
		completed =true;
	}
	
}
