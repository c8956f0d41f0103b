/*
 * Follows one player through the new home. A login that failed while the server was away is made
 * again when the UI starts. The home then shows pending counts, the ad banner and stacked tab
 * pages. Another player first sends a friend invitation and a message, so the counts have
 * something to show.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.wiyun.game.event.ApiResponse;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The home logs the stored player in, shows his pending counts and the ad, keeps its tabs' pages and gives the game back. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HomeV3JobTest extends SocialTestBase {
	@Test
	public void homeLogsInShowsHintsAndAdAndReturnsToTheGame() throws Exception {
		final String rigel = newUser("Rigel"), vega = newUser("Vega");
		loginAs(rigel);
		ChallengeApi.sendFriendInvitation(vega, "Fly with me");
		assertFalse(await(26).failed);
		ChallengeApi.sendMessage(vega, "Hello");
		assertFalse(await(65).failed);
		loginAs(vega);
		// the game starts again while the server cannot be reached
		final ServerSocket closed = new ServerSocket(0);
		closed.close();
		WiGame.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		restart();
		assertTrue(await(7).failed);
		WiGame.serverUrl = server.getUrl();

		WiGame.startUI();
		screens.idle(100);
		final HomeV3 home = (HomeV3) screens.top();
		final ApiResponse login = await(7);
		assertFalse(login.failed);
		assertEquals(vega, login.getExtra("user_id"));
		assertFalse(await(15).failed);
		final TextSwitcher hints = (TextSwitcher) home.findViewById(R.id.wy_text_switcher);
		final Set<String> shown = new HashSet<String>();
		// The switcher rotates its hints, so both children are sampled 20 times at 500 ms to catch
		// each count.
		for (int i = 0; i < 20; i++) {
			screens.idle(500);
			shown.add(((TextView) hints.getChildAt(0)).getText().toString());
			shown.add(((TextView) hints.getChildAt(1)).getText().toString());
		}
		assertTrue(shown.toString(), shown.contains("1 friend invitation(s)") && shown.contains("1 unread message(s)") && shown.contains("2 new notice(s)"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.wy_ad_banner).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.wy_cloud_banner).getVisibility());

		// the profile is asked again on the tab of my items only a minute after the last one
		final long refreshed = WiGame.lastUserRefreshTime;
		screens.click("wy_tab2");
		screens.idle(500);
		// A visit within a minute of the last refresh sends no profile request, so the time is
		// unchanged. Moving it back by 61 seconds makes the next visit ask again.
		assertEquals(refreshed, WiGame.lastUserRefreshTime);
		WiGame.lastUserRefreshTime -= 61000;
		screens.click("wy_tab");
		screens.click("wy_tab2");
		assertFalse(await(15).failed);

		screens.click("wy_tab3");
		screens.idle(300);
		screens.click("Featured games");
		screens.idle(300);
		assertEquals(View.VISIBLE, home.findViewById(R.id.wy_title_bar).getVisibility());
		assertEquals("Featured games", ((TextView) home.findViewById(R.id.wy_title)).getText().toString());
		screens.back();
		screens.idle(100);
		assertEquals(View.GONE, home.findViewById(R.id.wy_title_bar).getVisibility());
		assertEquals(View.VISIBLE, screens.find("Featured games").getVisibility());

		screens.click("wy_button");
		screens.idle(300);
		// The button leaves the home, so no activity is on top.
		assertNull(screens.top());
	}
}
