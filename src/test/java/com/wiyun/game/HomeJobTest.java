/*
 * Runs the legacy Home, chosen by WiGame.useOldHome, through its three tabs. A page opened inside
 * a tab shows the title bar with its title, and back returns to the tab's first page and hides the
 * bar. Switching tabs shows each tab's own page.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The legacy home keeps a stack of pages in each of its three tabs. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HomeJobTest extends SocialTestBase {
	@Test
	public void legacyHomeHasAStackOfPagesPerTab() throws Exception {
		loginAs(newUser("Vega"));
		WiGame.useOldHome = true;
		WiGame.startUI();
		screens.idle(500);
		final Home home = (Home) screens.top();
		screens.waitFor("Leaderboard");
		screens.click("wy_tab2");
		screens.idle(300);
		screens.waitFor("My friends");
		screens.click("wy_tab3");
		screens.idle(300);
		// Once the third tab is chosen, WiGame.activityHost is that tab's stack, so pages opened
		// next go into it.
		assertTrue(WiGame.activityHost == WiYunTab.stack);

		screens.click("Featured games");
		screens.idle(500);
		screens.waitFor("Star Miner");
		assertEquals(View.VISIBLE, home.findViewById(R.id.wy_title_bar).getVisibility());
		assertEquals("Featured games", ((TextView) home.findViewById(R.id.wy_title)).getText().toString());
		screens.back();
		screens.idle(300);
		assertEquals(View.GONE, home.findViewById(R.id.wy_title_bar).getVisibility());
		screens.waitFor("Featured games");
		screens.click("wy_tab");
		screens.idle(300);
		screens.waitFor("Leaderboard");
	}
}
