/*
 * Plays into a battle, sets its gold and leaves through the pause menu, after which SubmitScore
 * screens appear, the time score first and then the gold. Each is submitted under a typed name,
 * with checks on the empty-name toast and the submission broadcast, and both leaderboards are then
 * read back through ChallengeApi to find the name and the scores.
 */
package com.velverel.GalaxyCraftCnLite;

import static com.velverel.GalaxyCraftCnLite.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.velverel.GalaxyCraftCnLite.model.BattleModel;
import com.velverel.GalaxyCraftCnLite.model.StartModel;
import com.wiyun.game.ChallengeApi;
import com.wiyun.game.SocialTestBase;
import com.wiyun.game.SubmitScore;
import com.wiyun.game.WiGame;
import com.wiyun.game.model.LeaderboardScore;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import dorvezo.pulsar.Pulsar;

/** The battle's pause menu opens SubmitScore for gold and time; a player with no name gives one. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubmitScoreJobTest extends SocialTestBase {
	@Test
	public void thePauseMenuSubmitsTheBattlesScoresUnderANewName() throws Exception {
		Phone phone = new Phone();
		BattleModel b = phone.playBattle();
		waitFor("play", () -> b.time > 100, 10000);

		// Written straight into the model; it comes back as the gold screen's "2" and as the gold
		// leaderboard's score.
		b.gold = 2; // two gold levels won
		phone.tap(40, 40);
		waitFor("the pause menu", () -> PauseMenuJobTest.open(phone.screen()), 5000);
		phone.tap(400, 261); // the pause menu's main menu
		waitFor("the main menu", () -> Pulsar.currentModel instanceof StartModel, 5000);
		// Read once the main menu shows; this time is later matched against the screen's text and
		// against the time leaderboard.
		int time = WiGame.pendingScore.score;
		phone.screens.idle(1500);
		assertTrue(phone.screens.top() instanceof SubmitScore);
		assertEquals(new TimeConverter().scoreToString(time), ((TextView) phone.screens.find("wy_text")).getText().toString());
		phone.screens.click("Submit");
		assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
		phone.screens.type("wy_edit", "Rigel");
		phone.screens.click("Submit");
		assertNotNull(awaitBroadcast("com.wiyun.game.SCORE_SUBMITTED"));
		phone.screens.idle(1000);
		assertEquals("Score submitted.", ShadowToast.getTextOfLatestToast());

		// The same screen now offers the second score, the gold set above, and needs the name
		// typed again.
		assertEquals("2", ((TextView) phone.screens.find("wy_text")).getText().toString());
		phone.screens.type("wy_edit", "Rigel");
		phone.screens.click("Submit");
		phone.screens.idle(1500);
		// No screen is left, so both scores were handled.
		assertEquals(null, phone.screens.top());

		ChallengeApi.listScores("", "LEADERBOARD_TIME_ID", "A", 0, 25);
		// The first entry of the listing's data, compared below with the name and time just
		// submitted.
		LeaderboardScore s = ((List<LeaderboardScore>) await(11).data).get(0);
		assertEquals("Rigel", s.getUsername());
		assertEquals(time, s.getScore());
		ChallengeApi.listScores("", "LEADERBOARD_GOLD_ID", "A", 0, 25);
		s = ((List<LeaderboardScore>) await(11).data).get(0);
		assertEquals("Rigel", s.getUsername());
		assertEquals(2, s.getScore());
	}
}
