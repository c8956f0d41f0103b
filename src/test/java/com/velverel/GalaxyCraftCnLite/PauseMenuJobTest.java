package com.velverel.GalaxyCraftCnLite;

import static com.velverel.GalaxyCraftCnLite.Phone.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.velverel.GalaxyCraftCnLite.model.NewbieModel;
import com.velverel.GalaxyCraftCnLite.model.StartModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import dorvezo.pulsar.Pulsar;
import dorvezo.pulsar.gfx.Gfx;

/** The pause menu behind the gear: the social button, resume and the main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseMenuJobTest {
	@Test
	public void theGearPausesResumesAndLeavesForTheMainMenu() {
		Phone phone = new Phone();
		waitFor("the main menu", () -> Pulsar.currentModel instanceof StartModel, 20000);
		phone.tap(640, 217);
		waitFor("the tutorial", () -> Pulsar.currentModel instanceof NewbieModel, 10000);
		MediaPlayer music = ReflectionHelpers.getField(Pulsar.currentModel, "mediaPlayer");
		phone.tap(400, 240); // the welcome card
		waitFor("play", () -> Gfx.gameStart, 5000);

		openMenu(phone);
		assertFalse("paused", Gfx.gameStart);
		phone.tap(400, 216); // social
		Phone.sleep(300);
		assertTrue(open(phone.screen()));
		phone.tap(400, 306); // resume
		waitFor("play again", () -> Gfx.gameStart && !open(phone.screen()), 5000);

		openMenu(phone);
		phone.tap(400, 261); // main menu
		waitFor("the main menu again", () -> Pulsar.currentModel instanceof StartModel, 5000);
		// the game's thread shows the menu before it disposes the tutorial
		waitFor("the tutorial disposed", () -> Pulsar.getModel("newbieModel") == null, 5000);
		waitFor("the tutorial's music released", () -> shadowOf(music).getState() == ShadowMediaPlayer.State.END, 5000);
	}

	/** Taps the gear; after Resume the gear is still down, and then only a second tap opens the menu. */
	private static void openMenu(Phone phone) {
		phone.tap(40, 40);
		try {
			waitFor("the pause menu", () -> open(phone.screen()), 2000);
		} catch (AssertionError stillDown) {
			phone.tap(40, 40);
			waitFor("the pause menu", () -> open(phone.screen()), 3000);
		}
	}

	/** The menu's panel spans x 297..503: its edge differs from the map beside it. */
	static boolean open(Bitmap s) {
		return s.getPixel(310, 100) != s.getPixel(285, 100);
	}
}
