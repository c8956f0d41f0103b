package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.model.ChallengeDetail;
import com.wiyun.game.model.ChallengeParticipant;
import com.wiyun.game.model.ChallengeRequest;
import com.wiyun.game.model.ChallengeSummary;
import com.wiyun.game.model.Conversation;
import com.wiyun.game.model.LeaderboardScore;

import java.util.List;

import org.junit.Test;

/** The stand-in's store rules, seen through ChallengeApi and the parsed models. */
public class ServerRulesTest extends SocialTestBase {
	@Test
	public void scoresRankEachPlayersBestOfThePeriod() throws Exception {
		final String alice = newUser("Alice");
		final String bob = newUser("Bob");
		loginAs(alice);
		ChallengeApi.submitScore("LEADERBOARD_GOLD_ID", 50, null, 0, 0);
		await(13);
		ChallengeApi.submitScore("LEADERBOARD_GOLD_ID", 80, null, 0, 0);
		await(13);
		loginAs(bob);
		ChallengeApi.submitScore("LEADERBOARD_GOLD_ID", 60, "2'3".getBytes(), 0, 0);
		await(13);

		for (String period : new String[] { "A", "D", "W", "M" }) {
			ChallengeApi.listScores("", "LEADERBOARD_GOLD_ID", period, 0, 25);
			final ApiResponse r = await(11);
			final List<LeaderboardScore> list = (List<LeaderboardScore>) r.data;
			assertEquals(2, r.totalCount);
			assertEquals(alice, list.get(0).getUserId());
			assertEquals(80, list.get(0).getScore());
			assertEquals(2, list.get(1).getRank());
		}
		ChallengeApi.getMyScore("", "LEADERBOARD_GOLD_ID", "D");
		final LeaderboardScore mine = (LeaderboardScore) await(12).data;
		assertEquals(2, mine.getRank());
		assertEquals(60, mine.getScore());
		ChallengeApi.listFriendScores("", "LEADERBOARD_GOLD_ID", "A", 0, 25);
		assertEquals(1, await(11).totalCount);
		ChallengeApi.submitScore("NO_SUCH_ID", 1, null, 0, 0);
		assertEquals("No such leaderboard.", await(13).data);
	}

	@Test
	public void challengeIsPendingUntilRejectedAndOnlyTheSenderWithdrawsThePending() throws Exception {
		final String alice = newUser("Alice");
		final String bob = newUser("Bob");
		loginAs(alice);
		ChallengeApi.sendChallenge("CHALLENGE_TIME_ID", "Beat me", bob, 120, 60, null);
		assertEquals("The bid is out of range.", await(50).data);
		ChallengeApi.sendChallenge("CHALLENGE_TIME_ID", "Beat me", bob, 120, 10, null);
		assertFalse(await(50).failed);

		loginAs(bob);
		ChallengeApi.listPendingChallenges("", 0, 25);
		final List<ChallengeRequest> pending = (List<ChallengeRequest>) await(43).data;
		assertEquals(1, pending.size());
		final String challengeId = pending.get(0).getChallenge().getId();
		ChallengeApi.getChallengeDetail("", challengeId);
		final ChallengeParticipant entry = ((ChallengeDetail) await(48).data).getEntries().get(0);
		assertEquals(-2, entry.getResult());
		ChallengeApi.rejectChallenge(entry.getId());
		assertFalse(await(51).failed);
		ChallengeApi.rejectChallenge(entry.getId());
		assertEquals(409, await(51).httpStatus);
		ChallengeApi.listPendingChallenges("", 0, 25);
		assertEquals(0, await(43).totalCount);
		ChallengeApi.withdrawChallenge(challengeId);
		assertEquals(403, await(45).httpStatus);

		loginAs(alice);
		ChallengeApi.fetchMyChallengeHistory("", "CHALLENGE_TIME_ID", 0, 25);
		final ChallengeSummary sent = ((List<ChallengeSummary>) await(47).data).get(0);
		assertEquals(1, sent.getStatus());
		assertEquals(2, sent.getResult());
		ChallengeApi.withdrawChallenge(challengeId);
		assertFalse(await(45).failed);
		ChallengeApi.getChallengeDetail("", challengeId);
		assertEquals(2, ((ChallengeDetail) await(48).data).getEntries().get(0).getResult());
	}

	@Test
	public void unreadCountsFollowMessagesAndTheirReading() throws Exception {
		final String alice = newUser("Alice");
		final String bob = newUser("Bob");
		loginAs(alice);
		ChallengeApi.sendMessage(bob, "Hello");
		await(65);
		ChallengeApi.sendMessage(bob, "Again");
		await(65);

		loginAs(bob);
		assertEquals(2, WiGame.getCurrentUser().getUnreadMessageCount());
		ChallengeApi.fetchMessageThreads(0, 25);
		Conversation thread = ((List<Conversation>) await(62).data).get(0);
		assertEquals(alice, thread.getUserId());
		assertEquals(2, thread.getUnreadCount());
		assertEquals("Again", thread.getLastMessage());
		ChallengeApi.markMessagesRead(alice);
		assertEquals(alice, await(64).getExtra("user_id"));
		ChallengeApi.fetchMessageThreads(0, 25);
		thread = ((List<Conversation>) await(62).data).get(0);
		assertEquals(0, thread.getUnreadCount());
	}
}
