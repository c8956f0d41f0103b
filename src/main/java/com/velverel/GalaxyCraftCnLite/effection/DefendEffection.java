/*
 * Shields a ship for a set number of calls. On start it widens the ship's round part to the
 * configured radius, records the current hp and shows a graphic at the ship centre. While it is
 * active, each onEffect call lets hp rise but sets any drop back to the highest value seen, so
 * damage is undone; when time reaches duration it removes the graphic and restores the original
 * radius.
 */
package com.velverel.GalaxyCraftCnLite.effection;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.effection.Effection;
import dorvezo.pulsar.factory.FactoryManager;
import dorvezo.pulsar.fx.GElementFX;
import dorvezo.pulsar.gfx.gelement.GElement;
import dorvezo.pulsar.model.common.part.RoundPart;

public class DefendEffection extends Effection {

	public int duration;
	public int time = 0;
	public float radius;
	/**
	 * Original radius, saved at start and put back at end.
	 */
	private float radiusHolder;
	/**
	 * Highest hp seen so far: with a holder of 80, healing to 90 moves it to 90, and a later hit
	 * down to 70 is reset to 90.
	 */
	private float hpHolder;
	private GElementFX fx;
	public GElement.Builder<?> facade;

	@XStreamAlias("defend")
	public static class Builder extends Effection.Builder<DefendEffection> {
		@XStreamAlias("duration")
		@XStreamAsAttribute
		public Integer duration;

		@XStreamAlias("facade")
		@XStreamAsAttribute
		public String facadeKey;

		@XStreamAlias("radius")
		@XStreamAsAttribute
		public Float radius;
		
		@XStreamAlias("percentage")
		@XStreamAsAttribute
		public Float percentage;
		

		@Override
		public void doFill(DefendEffection t) {
			if(duration != null){
				t.duration = duration;
			}

			if (facadeKey != null) {
				t.facade = FactoryManager.getInstance()
						.getGFactory().getBuilder(facadeKey);
			}
			if (radius != null) {
				t.radius = radius;
			}

		}

		@Override
		protected DefendEffection newObject() {
			return new DefendEffection();
		}

		@Override
		protected void doInit() {

		}

	}

	@Override
	public void onEffect() {
		if (time < duration) {
			time++;
			if (ship.getHp() > hpHolder) {
				hpHolder = ship.getHp();
			} else {
				ship.setHp(hpHolder);
			}
		} else {
			onEffectEnd();
		}
	}

	@Override
	public void onEffectStart() {
		// The casts assume the ship's part is a RoundPart; any other part type throws
		// ClassCastException.
		radiusHolder = ((RoundPart) ship.getPart()).getRadius();
		((RoundPart) ship.getPart()).setRadius(radius);
		hpHolder = ship.getHp();
		fx = new GElementFX(facade.build());
		fx.getSite().setLocation(0, 0);
		ship.getFxSystem().addFX(fx);
		started = true;

	}

	@Override
	public void onEffectEnd() {
		fx.setAlive(false);
		((RoundPart) ship.getPart()).setRadius(radiusHolder);
		completed = true;
	}

}
