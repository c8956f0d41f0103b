package com.velverel.GalaxyCraftCnLite;

import static com.velverel.GalaxyCraftCnLite.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.velverel.GalaxyCraftCnLite.dao.GalaxyDao;
import com.velverel.GalaxyCraftCnLite.model.NewbieModel;
import com.velverel.GalaxyCraftCnLite.model.StartModel;
import com.wiyun.game.AchievementDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import dorvezo.pulsar.Pulsar;
import dorvezo.pulsar.gfx.Gfx;

/** A new player goes through the tutorial (deploy, MOVE, scroll, drill) and graduates. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPlayerJobTest {
	@Test
	public void theTutorialTeachesTheControlsAndGraduatesThePlayer() {
		Phone phone = new Phone();
		waitFor("the main menu", () -> Pulsar.currentModel instanceof StartModel, 20000);
		assertTrue(GalaxyDao.findUser("testname").isNew);
		phone.tap(640, 217);
		waitFor("the tutorial", () -> Pulsar.currentModel instanceof NewbieModel, 10000);
		NewbieModel n = (NewbieModel) Pulsar.getModel("newbieModel");
		phone.tap(400, 240); // the welcome card

		phone.drag(720, 450, 300, 200);
		waitFor("a ship", () -> n.myShips.size() == 1, 5000);
		assertEquals(1000 - 10, n.resources);
		for (int i = 1; i < 8; i++)
			phone.drag(720, 450, 300 + i * 10, 220);
		waitFor("a fleet", () -> n.myShips.size() == 8, 5000);

		int up = phone.screen().getPixel(55, 452);
		phone.tap(87, 452); // MOVE
		waitFor("MOVE down", () -> phone.screen().getPixel(55, 452) != up, 3000);
		phone.tap(550, 420);
		waitFor("the fleet heading for the tap", () -> n.myShips.stream().anyMatch(s -> s.getSite().getX() > 450), 10000);
		phone.drag(400, 350, 200, 150); // the map
		Phone.sleep(300); // the tutorial notes the view here, then waits for the minimap
		phone.drag(701, 41, 740, 100); // the minimap
		waitFor("the training card", () -> card(phone.screen()), 5000);
		phone.tap(400, 240);
		phone.tap(400, 240);
		waitFor("the drill", () -> n.enemyShips.size() == 5, 5000);
		waitFor("the drill's end", () -> n.enemyShips.isEmpty(), 30000);

		n.wave = 6; // the next wave is the last
		waitFor("the combat card", () -> card(phone.screen()), 5000);
		phone.tap(400, 240);
		// the game's thread ends the check by stopping the game; the database is read after it, as the game's thread shares it
		waitFor("graduation", () -> n.wave == 7 && !Gfx.gameStart, 20000);
		assertFalse(GalaxyDao.findUser("testname").isNew);
		assertTrue(n.checkMenu.run);
		Cursor unlocked = AchievementDatabase.queryAchievements();
		assertTrue(unlocked.moveToFirst());
		assertEquals("YOUR_ACHIEVEMENT_ID", unlocked.getString(1));
		unlocked.close();
	}

	/** A pop-up (300x250 in the middle of the screen) is fully open: its four corners show it. */
	static boolean card(Bitmap s) {
		int c = s.getPixel(255, 120);
		return c == s.getPixel(545, 120) && c == s.getPixel(255, 360) && c == s.getPixel(545, 360) && c != s.getPixel(240, 120);
	}
}
