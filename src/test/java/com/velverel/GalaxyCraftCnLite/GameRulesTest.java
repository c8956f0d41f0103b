/*
 * Robolectric unit tests for game rules: the level rating from resources spent, the time and score
 * text, saving a new player's flag, the shooter mode's waves, the turn skill and the bounce off
 * the map edge. The shooter tests share one helper, which builds the activity and starts a fresh
 * BullModel.
 */
package com.velverel.GalaxyCraftCnLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velverel.GalaxyCraftCnLite.dao.GalaxyDao;
import com.velverel.GalaxyCraftCnLite.device.Engine;
import com.velverel.GalaxyCraftCnLite.model.BullModel;
import com.velverel.GalaxyCraftCnLite.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import dorvezo.pulsar.model.common.Site;
import dorvezo.pulsar.model.common.mover.Mover;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	@Test
	public void theLevelRatingFollowsTheResourcesSpent() {
		CheckScript.init();
		// On level 1, 299 rates 0 and 300 rates 1, so each threshold counts as reached when it is
		// met exactly.
		assertEquals(0, CheckScript.check(299, 1));
		assertEquals(1, CheckScript.check(300, 1));
		assertEquals(2, CheckScript.check(600, 1));
		assertEquals(3, CheckScript.check(700, 1));
		assertEquals(0, CheckScript.check(3999, 4));
	}

	@Test
	public void goldScoresUpToTwelveShowAsNumbersAndTimesAsMinutesAndSeconds() {
		TimeConverter c = new TimeConverter();
		assertEquals("12", c.scoreToString(12));
		// 1980 ticks are one minute and 5 × 33 = 165 ticks are five seconds, at 33 ticks per
		// second.
		assertEquals("1分5秒", c.scoreToString(1980 + 5 * 33));
	}

	@Test
	public void theFirstStartCreatesANewPlayerWhoseFlagIsSaved() {
		Robolectric.buildActivity(GalaxyCraftActivity.class).setup();
		User u = GalaxyCraftActivity.USER;
		assertEquals("testname", u.name);
		assertTrue(u.isNew);
		u.isNew = false;
		GalaxyDao.updateUser(u);
		assertFalse(GalaxyDao.findUser("testname").isNew);
		assertEquals(1, GalaxyDao.searchUser().size());
	}

	@Test
	public void theShootersWavesGoOnWithTheLastLevelThatHasStages() {
		BullModel b = shooter();
		b.stageNumber = 2;
		b.wave = 4;
		b.wave(); // stage2_5, the last the data hold
		assertEquals(2, b.stageNumber);
		// With the enemies cleared, the next wave wraps wave back to 1, keeps stageNumber at 2 and
		// spawns a new set of enemies.
		BullModel.enemyShips.clear();
		b.wave();
		assertEquals(1, b.wave);
		assertFalse(BullModel.enemyShips.isEmpty());
	}

	@Test
	public void theTurnSkillConfirmedAgainAtTheSameLevelKeepsTheTurnSpeed() {
		shooter();
		Engine e = BullModel.myShip.getEngine();
		Mover m = (Mover) BullModel.myShip.getMover();
		// Setting the same percentage twice must not compound: the turn speed after the second
		// call equals the speed after the first.
		e.setTurnPercentage(1.1f);
		float once = m.getTurnSpeed();
		e.setTurnPercentage(1.1f); // the skill menu after the next wave, the level unchanged
		assertEquals(once, m.getTurnSpeed(), 0f);
	}

	@Test
	public void theShootersShipHeadsAwayFromTheEdgeItBouncesOff() {
		BullModel b = shooter();
		Site s = BullModel.myShip.getSite();
		// A ship just past the left edge, heading 170 degrees, must turn to 10, which is 180 -
		// 170, its mirror across the vertical.
		s.setLocation(-1, 100);
		s.setAngle(170); // west, a little up
		b.doTick();
		assertEquals(10, ((Mover) BullModel.myShip.getMover()).targetAngle, 0.01f);
	}

	private static BullModel shooter() {
		// Every media source reports an hour-long track, so the background music does not end
		// during a test.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		Robolectric.buildActivity(GalaxyCraftActivity.class).setup();
		BullModel b = new BullModel();
		b.start();
		return b;
	}
}
