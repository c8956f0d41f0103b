/*
 * Temporary shield device. When fired, it enlarges the ship's round collision part to radius,
 * shows a facade graphic scaled to that size and absorbs hull damage for up to liveTime ticks. On
 * each active tick it compares the ship's hp with the last value, takes any drop from the shield's
 * own hp and puts the ship's hp back. When shield hp reaches zero or time runs out, the graphic is
 * removed and the old radius is restored. The ship's part must be a RoundPart.
 */
package com.velverel.GalaxyCraftCnLite.device.shield;

import com.velverel.GalaxyCraftCnLite.device.Device;
import com.velverel.GalaxyCraftCnLite.ship.Ship;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.effection.Effection;
import dorvezo.pulsar.factory.FactoryManager;
import dorvezo.pulsar.fx.GElementFX;
import dorvezo.pulsar.gfx.gelement.GElement;
import dorvezo.pulsar.model.common.part.RoundPart;

/**
 * 护盾；<br>
 * 空隙护盾；无消耗；以较短距离保护选定对象
 */
public class Shield extends Device {
	protected float maxHp;
	protected int liveTime;
	protected float radius;

	protected GElement.Builder<?> facade;
	protected float hp;
	protected List<Effection.Builder<?>> effectionBuilders;

	@Override
	protected boolean canInvoke() {
		return true;
	}

	private float radiusHolder;
	private GElementFX fx;
	private float hpHolder;

	private Ship ship;

	@Override
	protected void doInvoke() {
		ship = getShip();
		release();
	}

	private int time = 50000;
	private boolean isRun = false;

	private void release() {
		// The current radius is saved so onEffectEnd can restore it; the cast means a part that is
		// not a RoundPart throws.
		radiusHolder = ((RoundPart) ship.getPart()).getRadius();
		((RoundPart) ship.getPart()).setRadius(radius);

		// Baseline hp that damage is measured against.
		hpHolder = ship.getHp();

		GElement g = facade.build();
		// Zooms the graphic so its width and height equal the diameter: radius 30 on an image 20
		// wide gives zoom 3.
		g.setZoomX(radius * 2 / g.getWidth());
		g.setZoomY(radius * 2 / g.getHeight());

		fx = new GElementFX(g);
		fx.getSite().setLocation(0, 0);

		ship.getFxSystem().addFX(fx);
		hp = maxHp;
		time = 0;

		isRun = true;
	}

	@Override
	public void tick() {
		// super.tick advances the invoker and, for a non-manual shield, may call release.
		super.tick();
		// 啟用中
		if (isRun) {
			if (time < liveTime) {
				++time;
				// Healing raises the baseline, so only drops below it count as damage: baseline
				// 100 and ship hp 80 take 20 from the shield and set the ship back to 100.
				if (ship.getHp() >= hpHolder) {
					hpHolder = ship.getHp();
				} else {
					hp -= (hpHolder - ship.getHp());
					ship.setHp(hpHolder);
				}
				// The ship's hp is fully restored on this tick even when the damage was more than
				// the shield's remaining hp, and then the shield ends.
				if (hp <= 0) {
					onEffectEnd();
				}
			} else {
				onEffectEnd();
			}
		}
	}

	private void onEffectEnd() {
		fx.setAlive(false);
		((RoundPart) ship.getPart()).setRadius(radiusHolder);

		hp = maxHp;
		time = 50000;

		isRun = false;
	}

	@XStreamAlias("shield")
	public static class Builder extends Device.Builder<Shield> {
		@XStreamAlias("maxHp")
		@XStreamAsAttribute
		protected Float maxHp;
		@XStreamAlias("liveTime")
		@XStreamAsAttribute
		protected Integer liveTime;
		@XStreamAlias("radius")
		@XStreamAsAttribute
		protected Float radius;

		@XStreamAlias("facade")
		@XStreamAsAttribute
		protected String facadeKey;

		@XStreamImplicit
		protected List<Effection.Builder<?>> effectionBuilders = new ArrayList<Effection.Builder<?>>();

		@Override
		public void doFill(Shield t) {
			super.doFill(t);
			// The invoker starts ready, so the first use needs no charge-up.
			t.invoker.ready();
			if (facadeKey != null) {
				t.facade = FactoryManager.getInstance().getGFactory().getBuilder(facadeKey);
			}

			if (maxHp != null)
				t.maxHp = maxHp;
			if (radius != null)
				t.radius = radius;
			// liveTime defaults to 500 ticks only when there is neither an attribute nor a
			// linkBuilder.
			if (liveTime != null)
				t.liveTime = liveTime;
			else if (linkBuilder == null)
				t.liveTime = 500;

			// Effection builders are added to any already on the object rather than replacing
			// them.
			if (t.effectionBuilders != null)
				t.effectionBuilders.addAll(effectionBuilders);
			else
				t.effectionBuilders = new ArrayList<Effection.Builder<?>>(effectionBuilders);

		}

		@Override
		protected Shield newObject() {
			return new Shield();
		}

		@Override
		protected void doInit() {
			super.doInit();
		}
	}
}
