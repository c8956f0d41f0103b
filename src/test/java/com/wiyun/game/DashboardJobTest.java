/*
 * Opens a logged-in player's dashboard and clicks each of its six items, checking the title that
 * each screen writes. It then opens another game's dashboard through the activity host and waits
 * for that dashboard's response before checking which items appear.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The game's items open their screens; another game's dashboard shows the items its options give. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DashboardJobTest extends SocialTestBase {
	@Test
	public void eachItemOpensItsScreenAndTheOptionsChooseTheItems() throws Exception {
		loginAs(newUser("Vega"));
		WiGame.startUI();
		screens.idle(500);
		final TextView title = (TextView) screens.top().findViewById(R.id.wy_title);
		// Each pair holds the item's label and the title expected in the shared title view. The
		// back step returns to the dashboard before the next click.
		final String[][] items = { { "Leaderboard", "Leaderboards" }, { "Achievements", "Achievements" },
				{ "Challenges", "Challenges" }, { "Discussion", "Discussion" }, { "Who is playing", "Who is playing" },
				{ "Fan club", "Fan club" } };
		for (String[] item : items) {
			screens.click(item[0]);
			screens.idle(300);
			assertEquals(item[1], title.getText().toString());
			screens.back();
			screens.idle(100);
		}

		final Intent puzzleOrbit = new Intent();
		puzzleOrbit.putExtra("app_id", "1003");
		puzzleOrbit.putExtra("app_name", "Puzzle Orbit");
		WiGame.activityHost.startPage(Dashboard.class, puzzleOrbit);
		assertFalse(await(9).failed);
		screens.idle(300);
		screens.waitFor("Who is playing");
		// For app_id 1003 the leaderboard and challenges items are absent, while Fan club still
		// opens.
		assertNull(screens.find("Leaderboard"));
		assertNull(screens.find("Challenges"));
		screens.click("Fan club");
		screens.idle(300);
		assertEquals("Fan club", title.getText().toString());
	}
}
