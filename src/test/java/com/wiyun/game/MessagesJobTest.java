/*
 * Drives the message-thread and notices screens end to end. ChallengeApi calls, each followed by
 * await for its answer, first make players and messages or invitations on the server. The test
 * then switches back to Alice and opens a screen from her own menu. From there it acts through the
 * Screens helper and checks the unread marks on rows, the list counts, and what the server holds
 * after a send.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.model.Message;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Jobs of the social screens for messages and notices. */
public class MessagesJobTest extends SocialTestBase {
	/** The list row that shows the text. */
	private View rowOf(String text) {
		// Climbs from the text's view until the parent is the ListView, so the view returned is
		// the row itself, a direct child of the list. The text is expected to sit inside a
		// ListView.
		screens.waitFor(text);
		View v = screens.find(text);
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	@Test
	public void threadOpensItsMessagesNewestLastMarksThemReadAndSends() throws Exception {
		String alice = player("Alice");
		player("Zoe");
		// Zoe's message goes out before Bob's twelve. Because only Bob's thread is opened later,
		// Zoe's row is the one that must keep its mark.
		ChallengeApi.sendMessage(alice, "from Zoe");
		await(65);
		String bob = player("Bob");
		for (int i = 1; i <= 12; i++) {
			ChallengeApi.sendMessage(alice, "m" + i);
			await(65);
		}
		backTo("Alice", alice);
		openMine("My messages");
		// wy_image on the row is the mark that turns invisible once the thread has been opened.
		assertEquals(View.VISIBLE, rowOf("m12").findViewById(R.id.wy_image).getVisibility());

		screens.click("m12");
		screens.idle(1000);
		screens.waitFor("m12");
		// m1, the oldest of twelve, is not shown when the thread first opens, while m12 is.
		assertNull(screens.find("m1"));
		screens.type("wy_edit", "Hi Bob");
		screens.click("Send");
		screens.idle(1000);
		screens.waitFor("Hi Bob");
		// A successful send empties the edit box.
		assertEquals("", ((TextView) screens.find("wy_edit")).getText().toString());
		// The reply is checked on the server as the first message listed for Bob.
		assertEquals("Hi Bob", ((List<Message>) await(63, ChallengeApi.getMessages(bob, 0, 25)).data).get(0).getBody());

		screens.back();
		screens.idle(300);
		assertEquals(View.INVISIBLE, rowOf("m12").findViewById(R.id.wy_image).getVisibility());
		assertEquals(View.VISIBLE, rowOf("from Zoe").findViewById(R.id.wy_image).getVisibility());
	}

	/**
	 * The tall screen keeps every notice row on screen at once.
	 */
	@Test
	@Config(qualifiers = "w480dp-h1280dp")
	public void noticesOpenTheirScreensAndAreClearedOneOrAll() throws Exception {
		String alice = player("Alice");
		String zoe = player("Zoe");
		backTo("Alice", alice);
		ChallengeApi.sendFriendInvitation(zoe, "");
		await(26);
		backTo("Zoe", zoe);
		ChallengeApi.acceptAllInvitations();
		await(29);
		player("Bob");
		ChallengeApi.sendFriendInvitation(alice, "hi");
		await(26);
		for (String text : new String[] { "one", "two", "yo" }) {
			ChallengeApi.sendMessage(alice, text);
			await(65);
		}
		ChallengeApi.inviteFriends("", "Try it", alice);
		await(35);
		backTo("Alice", alice);
		openMine("Notices");

		// Clearing acts on the pressed notice only and leaves five in the count. Another "Bob sent
		// you a message" row still exists to be clicked next.
		screens.longClick("Bob sent you a message", "Clear");
		screens.waitFor(app.getString(R.string.wy_label_showing_x_of_y, 5, 5));
		screens.click("Bob sent you a message");
		screens.waitFor("yo");
		screens.back();
		// Opening a notice also removes it, so five becomes four.
		screens.waitFor(app.getString(R.string.wy_label_showing_x_of_y, 4, 4));
		screens.click("Zoe accepted your friend invitation");
		screens.idle(1000);
		assertEquals("Zoe", ((TextView) screens.find("wy_text2")).getText().toString());
		screens.back();
		screens.idle(1000);
		screens.click("Bob wants to add you as a friend");
		screens.waitFor("hi");
		// A friend-invitation notice opens the friends screen with its Invitations tab selected.
		assertTrue(screens.find("Invitations").isSelected());
		screens.back();
		screens.idle(1000);
		// "Clear all" picked from any row empties the whole list.
		screens.longClick("Bob recommends GalaxyCraft Lite", "Clear all");
		screens.waitFor(app.getString(R.string.wy_label_no_system_notices));
	}
}
