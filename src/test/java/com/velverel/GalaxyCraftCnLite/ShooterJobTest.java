package com.velverel.GalaxyCraftCnLite;

import static com.velverel.GalaxyCraftCnLite.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.velverel.GalaxyCraftCnLite.device.Device;
import com.velverel.GalaxyCraftCnLite.model.BullModel;
import com.velverel.GalaxyCraftCnLite.model.SelectModel;
import com.velverel.GalaxyCraftCnLite.model.StartModel;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import dorvezo.pulsar.Entity;
import dorvezo.pulsar.Pulsar;
import dorvezo.pulsar.model.common.Site;

/** The joystick shooter: steer, shoot, the skill menu after a wave, an item, a skill's cooldown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShooterJobTest {
	@Test
	public void theShipSteersShootsLevelsUpPicksUpAndWaitsForItsSkill() {
		Phone phone = new Phone();
		waitFor("the main menu", () -> Pulsar.currentModel instanceof StartModel, 20000);
		GalaxyCraftActivity.USER.isNew = false;
		phone.tap(640, 217);
		waitFor("the mode choice", () -> Pulsar.currentModel instanceof SelectModel, 10000);
		phone.tap(700, 180); // the right arrow
		phone.tap(520, 360); // confirm
		waitFor("the shooter", () -> Pulsar.currentModel instanceof BullModel, 10000);
		BullModel b = (BullModel) Pulsar.getModel("BullModel");

		waitFor("the joystick question", () -> NewPlayerJobTest.card(phone.screen()), 5000);
		tapUntil(phone, 350, 315, () -> BullModel.isJoyStick); // yes
		waitFor("the first wave's skill menu", () -> b.skillMenu.run && NewPlayerJobTest.card(phone.screen()), 5000);
		tapUntil(phone, 350, 315, () -> !b.skillMenu.run); // sure

		phone.tap(643, 397); // fire
		steer(phone, () -> first(BullModel.enemyShips), () -> b.kill > 0);
		waitFor("the second wave's skill menu", () -> b.skillMenu.run && NewPlayerJobTest.card(phone.screen()), 5000);
		assertEquals(2, b.skillUpdatePoint);
		Device weapon = BullModel.myShipweapon;
		tapUntil(phone, 300, 265, () -> b.skillUpdatePoint == 1); // weapon +
		tapUntil(phone, 350, 315, () -> !b.skillMenu.run); // sure
		assertEquals(1, b.skilllevel[4]);
		assertNotSame(weapon, BullModel.myShipweapon);
		phone.tap(643, 397); // fire off: clearing this wave would open the skill menu, which pauses the game

		long resources = b.resources;
		steer(phone, () -> first(b.items), () -> b.resources > resources);

		// the charge skill (cooldown 150 ticks) against the freeze skill above it, both ready
		waitFor("both skills ready", () -> same(phone.screen(), 255) && same(phone.screen(), 295), 10000);
		phone.tap(725, 275);
		waitFor("the cooldown", () -> !same(phone.screen(), 275), 3000);
		waitFor("recharging", () -> same(phone.screen(), 295) && !same(phone.screen(), 255), 5000);
		phone.tap(725, 275);
		Phone.sleep(300);
		assertTrue("no use while recharging", same(phone.screen(), 295));
	}

	/** Holds the joystick towards the target until done. */
	private static void steer(Phone phone, Supplier<Site> target, BooleanSupplier done) {
		phone.touch(MotionEvent.ACTION_DOWN, 90, 390);
		waitFor("the target", () -> {
			Site t = target.get();
			if (t != null) {
				Site s = BullModel.myShip.getSite();
				double a = Math.atan2(t.getY() - s.getY(), t.getX() - s.getX());
				phone.touch(MotionEvent.ACTION_MOVE, 90 + (float) (50 * Math.cos(a)), 390 + (float) (50 * Math.sin(a)));
			}
			return done.getAsBoolean();
		}, 40000);
		phone.touch(MotionEvent.ACTION_UP, 90, 390);
	}

	/** The charge skill's button and the freeze skill's 100 px above look alike at this height. */
	private static boolean same(Bitmap s, int y) {
		return s.getPixel(725, y) == s.getPixel(725, y - 100);
	}

	/** The first entity's site, read while the game loop changes the list. */
	private static Site first(List<? extends Entity> l) {
		try {
			return l.get(0).getSite();
		} catch (RuntimeException emptied) {
			return null;
		}
	}

	/** Taps until the tap has taken effect: a pop-up's buttons answer once it has opened. */
	private static void tapUntil(Phone phone, float x, float y, BooleanSupplier done) {
		for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
			phone.tap(x, y);
			Phone.sleep(500);
		}
		assertTrue(done.getAsBoolean());
	}
}
