package com.velverel.GalaxyCraftCnLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velverel.GalaxyCraftCnLite.dao.GalaxyDao;
import com.velverel.GalaxyCraftCnLite.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	@Test
	public void theLevelRatingFollowsTheResourcesSpent() {
		CheckScript.init();
		assertEquals(0, CheckScript.check(299, 1));
		assertEquals(1, CheckScript.check(300, 1));
		assertEquals(2, CheckScript.check(600, 1));
		assertEquals(3, CheckScript.check(700, 1));
		assertEquals(0, CheckScript.check(3999, 4));
	}

	@Test
	public void goldScoresUpToTwelveShowAsNumbersAndTimesAsMinutesAndSeconds() {
		timeConverter c = new timeConverter();
		assertEquals("12", c.scoreToString(12));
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
}
