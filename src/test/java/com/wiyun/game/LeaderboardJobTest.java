/*
 * Checks the leaderboard screens with scores sent through ChallengeApi. Thirty players plus Vega
 * fill one board, which lists everyone in pages of 25 with Vega's rank, then the friends and
 * near-me scopes, and opens a player's profile. A second test picks near-me with no location known
 * while the everyone scores are still loading.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.velverel.GalaxyCraftCnLite.TimeConverter;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The game's leaderboards, each opening its scores by scope, with my rank, pages of 25 and distances. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LeaderboardJobTest extends SocialTestBase {
	@Test
	public void leaderboardsOpenTheirScoresByScopeWithMyRankPageByPage() throws Exception {
		for (int i = 0; i < 30; i++) {
			loginAs(newUser("P" + i));
			// Player i scores 1000 + 100i and stands 0.01i degrees of latitude north of 39.9,
			// 116.4. So P29 has the best score, 3900, and is the farthest away.
			ChallengeApi.submitScore("LEADERBOARD_TIME_ID", 1000 + i * 100, null, 39.9 + i * 0.01, 116.4);
			await(13);
		}
		loginAs(newUser("Vega"));
		ChallengeApi.submitScore("LEADERBOARD_TIME_ID", 2050, null, 39.9, 116.4);
		await(13);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		// The last known location is the point where Vega scored, so distances are measured from
		// there.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		WiGame.setScoreConverter(new TimeConverter());

		WiGame.startUI();
		screens.idle(2000);
		screens.click("Leaderboard");
		screens.idle(1500);
		screens.waitFor("The most gold won in one battle");
		screens.click("Survival time");
		screens.idle(2000);
		assertEquals("Survival time", ((TextView) screens.find("wy_title")).getText().toString());
		// Nineteen players, P11 to P29, score above Vega's 2050, so Vega is 20th of 31.
		screens.waitFor("20. Vega"); // my rank among 31
		screens.waitFor("1分58秒"); // the best, 3900
		ListView list = (ListView) screens.find("Everyone").getParent();
		list.setSelection(list.getCount() - 1);
		screens.idle(300);
		screens.waitFor("Showing 25 of 31");
		// The first page holds 25 of 31, leaving 6. The last is P0, whose 1000 ranks 31st.
		screens.click("Load 6 more");
		screens.idle(1500);
		list.setSelection(list.getCount() - 1);
		screens.idle(300);
		screens.waitFor("31. P0");
		screens.waitFor("No more to load");

		list.setSelection(0);
		screens.click("Friends");
		screens.idle(1500);
		screens.waitFor("Showing 1 of 1");
		screens.click("Near me");
		screens.idle(1500);
		// P29 is 0.29 degrees of latitude north, about 32.2 km.
		screens.waitFor("32.2 km from me"); // P29
		screens.click("P29");
		screens.idle(1500);
		assertEquals("Profile", ((TextView) screens.find("wy_title")).getText().toString());
		assertNull(screens.find("Near me"));
	}

	@Test
	public void nearMeWithoutALocationTakesNoScoresAskedForBefore() throws Exception {
		loginAs(newUser("Rigel"));
		ChallengeApi.submitScore("LEADERBOARD_TIME_ID", 3000, null, 0, 0);
		await(13);
		loginAs(newUser("Vega"));
		ChallengeApi.submitScore("LEADERBOARD_TIME_ID", 2000, null, 0, 0);
		await(13);
		WiGame.startUI();
		screens.idle(2000);
		screens.click("Leaderboard");
		screens.idle(1500);
		screens.click("Survival time");
		// Near me is picked before the everyone scores arrive and with no location set. Rigel's
		// score from that earlier request must not show.
		screens.click("Near me"); // before everyone's scores come
		screens.idle(1500);
		screens.waitFor("My score");
		assertNull(screens.find("Rigel"));
	}
}
