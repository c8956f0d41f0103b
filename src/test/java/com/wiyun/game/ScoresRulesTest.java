/*
 * Covers the name branches of the score-submitting screen and the offline path. A name already in
 * use is refused with the server's text. A changed name renames the player before the score is
 * stored. With the server stopped, a score and an unlock are kept on the phone and shown from
 * there by the leaderboard and achievements screens.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;

import com.wiyun.game.model.LeaderboardScore;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** SubmitScore's name branches, and the scores and achievements kept on the phone when offline. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoresRulesTest extends SocialTestBase {
	@Test
	public void aTakenNameIsRefusedWithTheServersReason() throws Exception {
		// Rigel is made on another device id. Switching back to device-1 lets the submit screen
		// ask for a name, and "rigel" in lower case still clashes.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
		newUser("Rigel");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		WiGame.submitScore("LEADERBOARD_GOLD_ID", 3, null, true);
		screens.idle(1500);
		screens.type("wy_edit", "rigel");
		screens.click("Submit");
		await(2);
		screens.idle(500);
		assertEquals("The name rigel is already taken.", ShadowToast.getTextOfLatestToast());
		// The refused screen stays on top so the name can be changed.
		assertTrue(screens.top() instanceof SubmitScore);
	}

	@Test
	public void aChangedNameRenamesThePlayerBeforeTheScore() throws Exception {
		loginAs(newUser("Vega"));
		WiGame.submitScore("LEADERBOARD_GOLD_ID", 3, null, true);
		screens.idle(1000);
		screens.type("wy_edit", "Deneb");
		screens.click("Submit");
		// The broadcast confirms the submit finished before the leaderboard is read, and its first
		// entry carries the new name.
		assertNotNull(awaitBroadcast("com.wiyun.game.SCORE_SUBMITTED"));
		ChallengeApi.listScores("", "LEADERBOARD_GOLD_ID", "A", 0, 25);
		assertEquals("Deneb", ((List<LeaderboardScore>) await(11).data).get(0).getUsername());
	}

	@Test
	public void offlineTheScoreAndUnlockAreKeptAndShownFromThePhone() throws Exception {
		// The converter formats time scores, and 2050 shows on the leaderboard as the text awaited
		// further down.
		WiGame.setScoreConverter(new com.velverel.GalaxyCraftCnLite.TimeConverter());
		loginAs(newUser("Vega"));
		server.stop();
		WiGame.submitScore("LEADERBOARD_TIME_ID", 2050, null, true);
		screens.idle(1000);
		screens.click("Submit");
		screens.idle(1500);
		assertEquals("Score not submitted; it is kept on this phone.", ShadowToast.getTextOfLatestToast());
		// The failed submit closes the screen and leaves the game showing.
		assertNull(screens.top());
		// The SDK is torn down and started again while the server is still down, so the unlock
		// below happens with no login.
		WiGame.destroy(app);
		awaitBusStopped();
		WiGame.init(app, "YOUR_WIGAME_APP_KEY", "YOUR_WIGAME_SECRET", true, true); // the login fails
		WiGame.unlockAchievement("YOUR_ACHIEVEMENT_ID");

		WiGame.startUI();
		screens.idle(2000);
		screens.click("Leaderboard");
		screens.idle(1000);
		screens.click("Survival time");
		screens.idle(1500);
		screens.waitFor("1分2秒");
		screens.click("wy_button3"); // back
		screens.idle(500);
		screens.click("wy_button3");
		screens.idle(500);
		screens.click("Achievements");
		screens.idle(1500);
		// The row's achieved-at text is visible, so the offline unlock counts as done.
		View cadet = (View) screens.find("Cadet").getParent().getParent();
		assertEquals(View.VISIBLE, cadet.findViewById(R.id.wy_text).getVisibility()); // achieved at
	}
}
