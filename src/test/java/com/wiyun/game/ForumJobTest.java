/*
 * Exercises the discussion screens with topics and replies posted through ChallengeApi, listed 25
 * rows to a page. The first test pages the topic list, follows a topic from its long-press menu,
 * and posts a topic after an empty title is refused. The second pages replies, answers one from
 * its long-press menu and follows the topic.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.widget.ListView;
import android.widget.SeekBar;

import com.wiyun.game.model.Topic;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ForumJobTest extends SocialTestBase {
	/**
	 * Both tests reach the forum this way: start the UI, wait, then click Discussion on the
	 * dashboard.
	 */
	private void openDiscussion() {
		WiGame.startUI();
		screens.idle(1500);
		screens.click("Discussion");
		screens.idle(1500);
	}

	@Test
	public void topicsArePagedFollowedOnceAndPosted() throws Exception {
		loginAs(newUser("Nova"));
		for (int i = 0; i < 26; i++) {
			ChallengeApi.postTopic(null, "Topic " + i, "Body " + i, "question");
			await(55);
		}
		openDiscussion();
		ListView list = ((ListActivity) screens.page()).getListView();
		// 26 topics give a first page of 25 plus one extra row, so 26 rows. Loading the last topic
		// makes 27: 26 topics plus that row.
		assertEquals(26, list.getCount());
		list.setSelection(25);
		screens.idle(300);
		screens.click("Load 1 more");
		screens.idle(1500);
		assertEquals(27, list.getCount());

		int toasts = ShadowToast.shownToastCount();
		screens.longClick("Topic 3", "Follow topic");
		screens.idle(1500);
		// Exactly one toast follows the follow action.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("You now follow this topic.", ShadowToast.getTextOfLatestToast());

		list.setSelection(0);
		screens.click("New topic");
		screens.idle(500);
		screens.type("wy_edit2", "Which ship beats the cruiser?");
		screens.click("Idea");
		screens.click("wy_button5");
		screens.idle(1500);
		// The body is typed but the title left empty, so posting is refused with a toast.
		assertEquals("The title cannot be empty.", ShadowToast.getTextOfLatestToast());
		screens.type("wy_edit", "Cruisers");
		screens.click("wy_button5");
		screens.idle(2000);
		assertEquals("Topic posted.", ShadowToast.getTextOfLatestToast());
		screens.click("Cruisers");
		screens.idle(1500);
		screens.waitFor("Which ship beats the cruiser?");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void repliesArePagedAndAnsweredWithTheTopicsTitle() throws Exception {
		String nova = newUser("Nova");
		loginAs(nova);
		ChallengeApi.postTopic(null, "Cruisers", "Which ship beats the cruiser?", "question");
		await(55);
		ChallengeApi.getTopics(null, 0, 25);
		// The only topic posted is first in the list, so its id is taken from there.
		String topicId = ((List<Topic>) await(54).data).get(0).getId();
		loginAs(newUser("Vega"));
		for (int i = 1; i <= 26; i++) {
			ChallengeApi.postReply(null, topicId, "Vega reply " + i);
			await(57);
		}
		loginAs(nova);
		openDiscussion();
		screens.click("Cruisers");
		screens.idle(1500);
		// 26 replies at 25 a page make two pages. After Next the seek bar's progress is 1, so it
		// counts pages from 0.
		screens.waitFor("1/2");
		screens.click("Next");
		screens.idle(1500);
		assertEquals(1, ((SeekBar) screens.find("wy_seekbar")).getProgress());

		screens.longClick("Vega reply 26", "Reply to floor 26");
		screens.idle(500);
		screens.waitFor("Reply: Cruisers");
		// The box is emptied to check that empty content is refused before any post.
		screens.type("wy_edit", "");
		screens.click("Post");
		assertEquals("The content cannot be empty.", ShadowToast.getTextOfLatestToast());
		screens.type("wy_edit", "The destroyer does");
		screens.click("Post");
		screens.idle(2500);
		screens.waitFor("The destroyer does");

		int toasts = ShadowToast.shownToastCount();
		screens.longClick("The destroyer does", "Follow topic");
		screens.idle(1500);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("You now follow this topic."));
	}
}
