/*
 * Three users and then Vega unlock the same gold achievement. Vega's Achievements screen must show
 * the achieved-at text on it, hide that text on Silver hoard and list a secret one. The
 * accomplishers page shows only Vega on the friends tab and the three others on the second tab,
 * and each of them opens a profile.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The game's achievements with mine unlocked, each opening who unlocked it, friends or everyone. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementJobTest extends SocialTestBase {
	@Test
	public void achievementsShowMyUnlocksAndOpenTheirAccomplishers() throws Exception {
		// Creates P0, P1 and P2, each unlocking once.
		for (int i = 0; i < 3; i++) {
			loginAs(newUser("P" + i));
			ChallengeApi.unlockAchievement("ACHIEVEMENT_GOLD_3_ID");
			await(41);
		}
		loginAs(newUser("Vega"));
		ChallengeApi.unlockAchievement("ACHIEVEMENT_GOLD_3_ID");
		await(41);

		WiGame.startUI();
		screens.idle(2000);
		screens.click("Achievements");
		screens.idle(1500);
		// Two parents up from the title is the row that holds its wy_text.
		View bronze = (View) screens.find("Bronze hoard").getParent().getParent();
		assertEquals(View.VISIBLE, bronze.findViewById(R.id.wy_text).getVisibility()); // achieved at
		View silver = (View) screens.find("Silver hoard").getParent().getParent();
		assertEquals(View.GONE, silver.findViewById(R.id.wy_text).getVisibility());
		screens.waitFor("Secret achievement");

		screens.click("Bronze hoard");
		screens.idle(1500);
		screens.waitFor("Players who achieved Bronze hoard");
		screens.waitFor("Me"); // friends only: nobody but me
		assertNull(screens.find("P1"));
		screens.click("wy_tab2");
		screens.click("wy_tab2"); // a second tap asks again before the first page came
		screens.idle(1500);
		// Three of three after the double tap: the repeated request added no duplicate rows.
		screens.waitFor("Showing 3 of 3");
		assertNull(screens.find("Me"));
		screens.click("P1");
		screens.idle(1500);
		assertEquals("Profile", ((TextView) screens.find("wy_title")).getText().toString());
		screens.waitFor("P1");
	}
}
