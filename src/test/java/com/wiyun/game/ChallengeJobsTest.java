/*
 * Seeds challenges between users through ChallengeApi, then walks the challenge screens of the
 * social UI, opened by WiGame.startUI or by the game's Login button through Phone. send and play
 * build challenge state as one user at a time, and playedChallenges combines them into a fixed
 * history. tap and shows drive and read screens by text or view id, and page reaches the activity
 * on top of the social home's page stack, so a test can check which screen opened. The tests cover
 * the pending and results lists, sending with receivers and a bid, handing a challenge and its
 * blob to the game, per-user history with avatars, and reject and withdraw.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.velverel.GalaxyCraftCnLite.Phone;
import com.velverel.GalaxyCraftCnLite.model.StartModel;
import com.wiyun.game.model.ChallengeParticipant;
import com.wiyun.game.model.ChallengeRequest;
import com.wiyun.game.model.ChallengeSummary;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import dorvezo.pulsar.Pulsar;

/** The challenge screens' jobs, walked from the social button's startUI (or the game's button) against the stand-in. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ChallengeJobsTest extends SocialTestBase {
	/**
	 * Set by playedChallenges or by each test to the ids that newUser returned.
	 */
	private String alice, bob, carol;

	/**
	 * Sends as the user logged in just before; to may hold several ids joined by commas, as the
	 * reject test uses it.
	 */
	private void send(String from, String defId, String to, int score, int bid, byte[] blob) throws Exception {
		loginAs(from);
		ChallengeApi.sendChallenge(defId, "Come on", to, score, bid, blob);
		assertFalse(await(50).failed);
	}

	/** The player plays his pending challenge of the definition: the game gets it, then submits its score. */
	private void play(String player, String defId, String leaderboardId, int score) throws Exception {
		loginAs(player);
		ChallengeApi.listPendingChallenges("", 0, 25);
		// Each pending request of the definition is opened for its detail, and the player's own
		// entry in it is handed to the game before the single score submission after the loop.
		for (ChallengeRequest r : (List<ChallengeRequest>) await(43).data) {
			if (r.getDefinition().getDefinitionId().equals(defId)) {
				ChallengeApi.getChallengeDetail("", r.getChallenge().getId());
				com.wiyun.game.model.ChallengeDetail d = (com.wiyun.game.model.ChallengeDetail) await(48).data;
				for (ChallengeParticipant p : d.getEntries())
					if (p.getToUserId().equals(player))
						WiGame.playChallenge(p, d.getChallenge(), null);
			}
		}
		WiGame.submitScore(leaderboardId, score, null, false);
		assertFalse(await(13).failed);
	}

	/** Alice won Bob's "Outlast me" (bid 10), lost hers to Bob (bid 4), has Bob's "Outearn me" pending and sent one to Carol. */
	private void playedChallenges() throws Exception {
		// Worked out: Alice scores 2000 against Bob's 1234 and wins his bid of 10, and Bob scores
		// 1000 against her 900 and wins her bid of 4, so her results show +10, -4 and a balance of
		// +6. Bob's gold challenge (bid 5) stays pending for her, and Carol never plays hers.
		alice = newUser("Alice");
		bob = newUser("Bob");
		carol = newUser("Carol");
		send(bob, "CHALLENGE_TIME_ID", alice, 1234, 10, null);
		send(bob, "CHALLENGE_GOLD_ID", alice, 300, 5, null);
		send(alice, "CHALLENGE_TIME_ID", bob, 900, 4, null);
		send(alice, "CHALLENGE_TIME_ID", carol, 800, 0, null);
		play(alice, "CHALLENGE_TIME_ID", "LEADERBOARD_TIME_ID", 2000);
		play(bob, "CHALLENGE_TIME_ID", "LEADERBOARD_TIME_ID", 1000);
	}

	private void startUI(String user) throws Exception {
		loginAs(user);
		WiGame.startUI();
		screens.idle(1500);
	}

	/**
	 * Closes the whole social UI and checks that no screen is left, so the next user's startUI
	 * starts from no screen.
	 */
	private void leave() {
		WiGame.returnToGame();
		screens.idle(500);
		assertNull(screens.top());
	}

	/**
	 * For each text or id in order: waits for it to appear, clicks it, then idles 1.5 s for the
	 * next screen or list to load.
	 */
	private void tap(String... idsOrTexts) {
		for (String s : idsOrTexts) {
			screens.waitFor(s);
			screens.click(s);
			screens.idle(1500);
		}
	}

	/** The page on top of the social home. */
	private Activity page() {
		// The social home is an ActivityGroup whose page stack is read by reflection; the top
		// entry's uuid names the page's activity in the group's LocalActivityManager.
		final Stack<?> pages = ReflectionHelpers.callInstanceMethod(screens.top(), "getPageStack");
		return ((ActivityGroup) screens.top()).getLocalActivityManager().getActivity((String) ReflectionHelpers.getField(pages.peek(), "uuid"));
	}

	/**
	 * Always returns true so it can sit inside assertTrue; any failure has to come from
	 * screens.waitFor.
	 */
	private boolean shows(String... texts) {
		for (String s : texts)
			screens.waitFor(s);
		return true;
	}

	@Test
	public void challengeListShowsPendingRequestsAndSignedResultsAndOpensTheirScreens() throws Exception {
		playedChallenges();
		startUI(alice);
		tap("Challenges");
		assertTrue(page() instanceof ChallengeList);
		assertTrue(shows("Outearn me", "From Bob", "Bid: 5", "Showing 1 of 1"));
		screens.click("Results");
		screens.click("Pending"); // back before the results came
		tap("Results");
		assertTrue(shows("Outlast me", "+10", "-4", "Balance: +6", "+0", "0", "Balance: 0", "Showing 2 of 2"));
		tap("Outlast me");
		assertTrue(page() instanceof ChallengeHistoryList);
		screens.back();
		tap("Pending", "Outearn me");
		assertTrue(page() instanceof ChallengeDetail);
	}

	@Test
	public void sendChallengeTakesReceiversOfThreeTabsAndABidWithinBoundsAndPoints() throws Exception {
		alice = newUser("Alice");
		bob = newUser("Bob");
		carol = newUser("Carol");
		final String dave = newUser("Dave");
		// Bob befriends Alice, Carol looks up neighbors near where Alice will be, and Dave posts a
		// 5000 time score, so each of the three tabs has someone to pick.
		loginAs(bob);
		ChallengeApi.sendFriendInvitation(alice, "Hi");
		await(26);
		loginAs(carol);
		ChallengeApi.getNeighbors(31.2, 121.5, 0, 25);
		await(22);
		loginAs(dave);
		ChallengeApi.submitScore("LEADERBOARD_TIME_ID", 5000, null, 0, 0);
		await(13);
		loginAs(alice);
		ChallengeApi.acceptAllInvitations();
		await(29);
		// Alice's last known GPS location, 31.21, 121.5, is 0.01 degree of latitude from the point
		// Carol queried with.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		final Location here = new Location("gps");
		here.setLatitude(31.21);
		here.setLongitude(121.5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", here);

		app.startActivity(new Intent(app, SendChallenge.class).putExtra("def_id", "CHALLENGE_TIME_ID").putExtra("score", 1500)
				.putExtra("leaderboard_id", "LEADERBOARD_TIME_ID").putExtra("blob", "run".getBytes()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		screens.idle(1500);
		assertTrue(shows("Outlast me", "Current score: " + WiGame.formatScore(1500)));
		tap("Send");
		assertEquals(app.getString(R.string.wy_toast_select_one_friend_at_least), ShadowToast.getTextOfLatestToast());
		// Picks Bob on the first tab, Carol on Neighbors and Dave on By score, then opens the bid
		// picker.
		tap("Bob", "Neighbors", "Carol", "By score", "Dave", "Bet: 0");
		assertTrue(screens.top() instanceof BidPicker);
		assertTrue(shows("Bet between 0 and 50 points. You have 100 points."));
		screens.type("wy_edit", "60");
		tap("OK");
		assertEquals(app.getString(R.string.wy_toast_bid_is_larger_than_max), ShadowToast.getTextOfLatestToast());
		screens.type("wy_edit", "40");
		tap("OK", "Send");
		assertTrue(screens.top() instanceof SendChallenge);
		// Three receivers at 40 points each need 120, more than her 100.
		assertEquals("You need 120 points for this bet.", ShadowToast.getTextOfLatestToast());
		// Tapping Dave again takes him off the list: two receivers at 40 need 80, within 100, and
		// the history below counts 2.
		tap("Dave", "Send");
		assertEquals(app.getString(R.string.wy_toast_challenge_is_sent), ShadowToast.getTextOfLatestToast());
		assertNull(screens.top());

		ChallengeApi.fetchMyChallengeHistory("", "CHALLENGE_TIME_ID", 0, 25);
		final ChallengeSummary sent = ((List<ChallengeSummary>) await(47).data).get(0);
		assertEquals(2, sent.getReceiverCount());
		assertEquals(40, sent.getChallenge().getBidPoint());
		assertTrue(sent.getChallenge().hasBlob());
	}

	@Test
	public void challengeDetailDownloadsTheBlobAndHandsTheChallengeToTheGame() throws Exception {
		alice = newUser("Alice");
		bob = newUser("Bob");
		// The blob is sent with the challenge and must come back byte for byte in the game's
		// broadcast.
		send(bob, "CHALLENGE_TIME_ID", alice, 1234, 10, "Bob's run".getBytes());
		loginAs(alice);
		final Phone phone = new Phone();
		Phone.waitFor("the main menu", () -> Pulsar.currentModel instanceof StartModel, 20000);
		phone.tap(640, 257); // the game's social button
		phone.screens.idle(1500);
		phone.screens.click("Challenges");
		phone.screens.idle(1500);
		phone.screens.click("Outlast me");
		phone.screens.idle(1500);
		phone.screens.waitFor("Score of Bob: 1234");
		phone.screens.waitFor("Not played yet");
		phone.screens.click("Play");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.screens.idle(3000);

		Intent played = awaitBroadcast("com.wiyun.game.PLAY_CHALLENGE");
		assertNotNull(played);
		assertEquals(1234, played.getIntExtra("score", 0));
		assertTrue(Arrays.equals("Bob's run".getBytes(), played.getByteArrayExtra("blob")));
		// the download closes its screen on the main thread after the broadcast
		Phone.waitFor("the download's screen closed", () -> {
			phone.screens.idle(50);
			return phone.screens.top() == null;
		}, 20000);
		assertNull(phone.screens.top());
		assertTrue(Pulsar.currentModel instanceof StartModel);

		// With the challenge handed to the game, this submission is recorded on Alice's entry with
		// result 1 and score 2000.
		WiGame.submitScore("LEADERBOARD_TIME_ID", 2000, null, false); // the game's score of the challenge
		await(13);
		ChallengeApi.getChallengeDetail("", played.getStringExtra("challenge_id"));
		final ChallengeParticipant mine = ((com.wiyun.game.model.ChallengeDetail) await(48).data).getEntries().get(0);
		assertEquals(1, mine.getResult());
		assertEquals(2000, mine.getScore());
	}

	@Test
	public void challengeHistoryListShowsReceivedAndSentResultsWithPointsAndAvatarsPerUser() throws Exception {
		playedChallenges();
		loginAs(bob);
		final InputStream in = getClass().getResourceAsStream("/com/wiyun/game/ad/type_app.png");
		final byte[] png = new byte[in.available()];
		in.read(png);
		// Bob uploads a portrait so that Alice's history list can cache it under p_ plus his id.
		ChallengeApi.uploadPortrait(png);
		await(19);
		startUI(alice);
		tap("Challenges", "Results", "Outlast me");
		assertTrue(shows("Outlast me", "From Bob", "+10", "Showing 1 of 1"));
		screens.idle(1500);
		assertNotNull(((ChallengeHistoryList) page()).mImageCache.get("p_" + bob));
		screens.click("Sent");
		screens.click("Received"); // back before the sent ones came
		tap("Sent");
		// Alice's sent challenges: -4 lost to Bob, and the unplayed one to Carol.
		assertTrue(shows("To Bob", "-4", "To Carol", "Showing 2 of 2"));
		tap("To Bob");
		assertTrue(page() instanceof ChallengeDetail);
		assertTrue(shows("My score: 900", "Score of Bob: 1000"));
	}

	@Test
	public void detailOffersRejectToReceiversWithdrawToTheOwnerAndOnlyAViewToOthers() throws Exception {
		alice = newUser("Alice");
		bob = newUser("Bob");
		carol = newUser("Carol");
		// Both receivers share one challenge, so Carol's reject and Bob's withdraw from Alice each
		// leave the other receiver in place.
		send(bob, "CHALLENGE_TIME_ID", alice + "," + carol, 1234, 0, null);
		send(bob, "CHALLENGE_ORE_ID", alice, 77, 0, null); // a challenge of another game

		startUI(carol);
		tap("Challenges", "Outlast me", "Reject");
		assertEquals(app.getString(R.string.wy_toast_challenge_rejected), ShadowToast.getTextOfLatestToast());
		assertTrue(page() instanceof ChallengeList);
		assertTrue(shows("No pending challenges."));
		leave();

		startUI(bob);
		tap("Challenges", "Results", "Outlast me", "Sent", "To Alice", "Withdraw");
		assertTrue(shows("Carol"));
		assertNull(screens.find("Alice"));
		assertNull(screens.find("Withdraw"));
		leave();

		startUI(alice);
		tap("wy_tab2", "Notices", "Bob sent you a challenge");
		// The other game's challenge offers no Play, only a link to that game.
		assertTrue(shows("This challenge belongs to Star Miner"));
		assertNull(screens.find("Play"));
		tap("View game");
		assertTrue(page() instanceof AppDetail);
		// Two backs return from the app detail and the challenge to the notices.
		screens.back();
		screens.back();
		screens.idle(1500);
		tap("Bob sent you a challenge"); // withdrawn from Alice, so she is neither owner nor receiver
		assertTrue(shows("Score of Bob: 1234", "Carol"));
		assertNull(screens.find("Play"));
		assertNull(screens.find("Withdraw"));
	}
}
