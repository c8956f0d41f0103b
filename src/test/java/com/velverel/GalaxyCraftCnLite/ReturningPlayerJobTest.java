/*
 * Plays one battle as a returning player on an 800x480 landscape screen: Phone taps and drags, and
 * waitFor polls the engine's current model and the BattleModel's fields, so each input waits for
 * the state the one before it produced. Wave and life are written into the model to hurry the end,
 * and then GAME OVER, a SubmitScore screen and a pending time score are checked.
 */
package com.velverel.GalaxyCraftCnLite;

import static com.velverel.GalaxyCraftCnLite.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.velverel.GalaxyCraftCnLite.model.BattleModel;
import com.velverel.GalaxyCraftCnLite.model.SelectModel;
import com.velverel.GalaxyCraftCnLite.model.StartModel;
import com.wiyun.game.SubmitScore;
import com.wiyun.game.WiGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import dorvezo.pulsar.Pulsar;

/** A returning player chooses the battle, deploys, meets the waves, earns by a kill and loses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReturningPlayerJobTest {
	@Test
	public void theBattleRunsFromTheModeChoiceToGameOver() {
		Phone phone = new Phone();
		waitFor("the main menu", () -> Pulsar.currentModel instanceof StartModel, 20000);
		GalaxyCraftActivity.USER.isNew = false;
		// Centre of the first of the four main-menu buttons laid out in StartJobTest.buttonsDrawn:
		// x 575 to 705 gives 640, and top 200 plus half the 34 px height gives 217.
		phone.tap(640, 217);
		waitFor("the mode choice", () -> Pulsar.currentModel instanceof SelectModel, 10000);
		assertSame(Pulsar.currentModel, Pulsar.getModel("selectModel"));
		phone.tap(520, 360);
		waitFor("the battle", () -> Pulsar.currentModel instanceof BattleModel, 10000);
		BattleModel b = (BattleModel) Pulsar.getModel("testModel");
		assertSame(b, Pulsar.currentModel);

		phone.tap(400, 240); // the story's first card
		waitFor("the mission", () -> b.mission, 5000);
		phone.tap(400, 240);
		waitFor("the level card", () -> b.nextMenu.run, 5000);
		phone.tap(400, 240);
		waitFor("play", () -> !b.nextMenu.run, 5000);

		phone.drag(720, 370, 600, 400);
		waitFor("the medium ship", () -> b.myShips.size() == 1, 5000);
		// Starting resources of 500 minus the 40 the ship cost; the kill wait below compares
		// against this 460.
		assertEquals(500 - 40, b.resources);
		waitFor("the first wave", () -> b.wave == 1 && b.enemyShips.size() > 0, 10000);
		waitFor("a kill", () -> b.resources > 460, 30000);

		b.wave = 3; // the next wave is the fourth, strong enough to win
		waitFor("the loss of every ship", () -> b.myShips.isEmpty(), 40000);
		b.life = 3;
		waitFor("GAME OVER", () -> b.life == -101 && NewPlayerJobTest.card(phone.screen()) && red(phone.screen()) > 100, 15000);
		// Half a second of idling lets the score screen open before the top screen is checked.
		phone.screens.idle(500);
		assertTrue(phone.screens.top() instanceof SubmitScore);
		assertEquals("LEADERBOARD_TIME_ID", WiGame.pendingScore.leaderboardId);
		assertEquals(b.time, WiGame.pendingScore.score);
	}

	/** Red pixels of the pop-up's title. */
	private static int red(Bitmap s) {
		// Scans the 280x40 band x 260 to 539, y 135 to 174 (11200 pixels), counting those whose
		// red byte is above 180 and green byte below 80; blue and alpha are ignored.
		int n = 0;
		for (int x = 260; x < 540; x++)
			for (int y = 135; y < 175; y++) {
				int c = s.getPixel(x, y);
				if ((c >> 16 & 0xff) > 180 && (c >> 8 & 0xff) < 80)
					n++;
			}
		return n;
	}
}
