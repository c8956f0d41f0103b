/*
 * Covers the people screens: friend invitations and the pinyin-sorted friend list, player search,
 * neighbours by distance, the "Who is playing" tabs, a player's dashboard buttons, and sharing the
 * game with picked friends. Each test builds its players and their relations on the server through
 * ChallengeApi, waiting on each answer. It then switches to Alice, drives the screens through the
 * Screens helper, and checks toasts, list counts and contents, or what the server received.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.wiyun.game.model.AppMessage;
import com.wiyun.game.model.ChatMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import wigame.server.SocialServer;

/** Jobs of the social screens for people: friends, players, profiles and sharing the game. */
@Config(qualifiers = "w480dp-h1280dp")
public class PeopleJobsTest extends SocialTestBase {
	/** The list that shows the row. */
	private ListView listOf(String rowText) {
		// Unlike a row lookup, this climbs until the view itself is the ListView and returns the
		// list.
		screens.waitFor(rowText);
		View v = screens.find(rowText);
		while (!(v instanceof ListView)) {
			v = (View) v.getParent();
		}
		return (ListView) v;
	}

	private String text(String id) {
		return ((TextView) screens.find(id)).getText().toString();
	}

	@Test
	public void friendListSortsByPinyinAndAnswersTheInvitationOfThePressedRow() throws Exception {
		String alice = player("Alice");
		// Five invitations arrive, two of them from Chinese names, so the friend list's sorting
		// has to place them by their pinyin initials.
		for (String name : new String[] { "Bob", "李娜", "张伟", "Zoe", "Mike" }) {
			player(name);
			ChallengeApi.sendFriendInvitation(alice, "hi from " + name);
			await(26);
		}
		backTo("Alice", alice);
		openMine("My friends");
		screens.click("Invitations");
		screens.idle(1000);

		// Each long-press acts on the invitation of the pressed row: accepting 张伟 leaves four,
		// declining Zoe leaves three, and "Accept all" takes the remaining Bob, 李娜 and Mike.
		screens.longClick("hi from 张伟", "Accept");
		screens.idle(1000);
		assertEquals(app.getString(R.string.wy_toast_friend_invitation_is_accepted), ShadowToast.getTextOfLatestToast());
		screens.waitFor("hi from Mike");
		screens.waitFor("Showing 4 of 4");
		assertNull(screens.find("hi from 张伟"));
		screens.longClick("hi from Zoe", "Decline");
		screens.idle(1000);
		screens.waitFor("Showing 3 of 3");
		assertNull(screens.find("hi from Zoe"));
		screens.longClick("hi from Bob", "Accept all");
		screens.idle(1000);
		screens.waitFor(app.getString(R.string.wy_label_no_friend_invitations));

		screens.click("Friends");
		screens.idle(1000);
		// The friends are Bob, 李娜, Mike and 张伟, with sections numbered from A as 1. 李 starts with
		// L, so 李娜 sits at position 1 between Bob (B, 2) and Mike (M, 13). 张伟 goes last under Z,
		// 26, and position 3 maps back to section 26.
		SectionIndexer index = (SectionIndexer) listOf("Bob").getAdapter();
		assertEquals(0, index.getPositionForSection(2)); // B: Bob
		assertEquals(1, index.getPositionForSection(12)); // L: 李娜
		assertEquals(2, index.getPositionForSection(13)); // M: Mike
		assertEquals(3, index.getPositionForSection(26)); // Z: 张伟
		assertEquals(26, index.getSectionForPosition(3));
		// text() returns the first shown wy_text3, which is Bob's row at the top.
		assertEquals(app.getString(R.string.wy_label_last_played_x, "GalaxyCraft Lite"), text("wy_text3"));
		screens.waitFor(app.getString(R.string.wy_label_online));

		screens.click("Mike");
		screens.idle(1000);
		assertEquals("Mike", text("wy_text2"));
		screens.waitFor(app.getString(R.string.wy_button_remove_friend));
	}

	/**
	 * The short screen leaves rows off screen, so scrolling reuses row views.
	 */
	@Test
	@Config(qualifiers = "w480dp-h400dp")
	public void aFriendRowScrolledIntoTheRowOfOneWithoutALastGameShowsItsLastGame() throws Exception {
		// The seed gets an extra app with no name. The server is then restarted on it, on a free
		// port, with the client pointed at the new address.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/social-seed.json").toPath()), StandardCharsets.UTF_8));
		seed.getJSONArray("apps").put(new JSONObject().put("app_id", "1009").put("app_key", "NAMELESS_KEY"));
		File file = new File("target/nameless-seed.json");
		Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
		server.stop();
		server = new SocialServer(0, file);
		WiGame.serverUrl = server.getUrl();
		String alice = player("Alice");
		for (String name : new String[] { "Ann", "Bea", "Cal", "Dan", "Eve", "Fay" }) {
			// Ann last played a game without a name
			ReflectionHelpers.setStaticField(WiGame.class, "appKey", name.equals("Ann") ? "NAMELESS_KEY" : "YOUR_WIGAME_APP_KEY");
			player(name);
			await(26, ChallengeApi.sendFriendInvitation(alice, ""));
		}
		backTo("Alice", alice);
		await(29, ChallengeApi.acceptAllInvitations());
		openMine("My friends");
		ListView list = listOf("Ann");
		// Ann's row, first in the list, hides the last-game text because her game has no name.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.wy_text3).getVisibility());
		list.scrollListBy(2 * list.getChildAt(0).getHeight()); // Ann's row goes off the top and comes in again below
		// After the scroll, every shown row, including one built from Ann's reused view, shows its
		// last game again.
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.wy_text3).getVisibility());
		}
	}

	@Test
	public void searchFindsPlayersByNameAndARowOpensTheDashboard() throws Exception {
		newUser("Bob");
		newUser("Bobby");
		player("Alice");
		openMine("Find friends");
		screens.click("Search friends");
		screens.idle(300);
		screens.click("Search");
		// An empty name is refused with a toast before any search runs.
		assertEquals(app.getString(R.string.wy_toast_please_enter_searched_name), ShadowToast.getTextOfLatestToast());

		// The lowercase "bob" matches both Bob and Bobby but not Alice.
		screens.type("wy_edit", "bob");
		screens.click("Search");
		screens.idle(1000);
		screens.waitFor("Bob");
		assertNull(screens.find("Alice"));
		screens.click("Bobby");
		screens.idle(1000);
		assertEquals("Bobby", text("wy_text2"));
	}

	@Test
	public void neighborsShowTheirDistanceOnceThereIsAFix() throws Exception {
		for (String name : new String[] { "Zoe", "Bob" }) {
			player(name);
			// Each player reports a position as a side effect of asking for neighbours: Zoe at
			// latitude 31.3, Bob at 31.21, and both at longitude 121.4.
			ChallengeApi.getNeighbors(name.equals("Bob") ? 31.21 : 31.3, 121.4, 0, 25);
			await(22);
		}
		player("Alice");
		openMine("My neighbors");
		// With no last known location yet, the screen says it cannot locate Alice.
		screens.waitFor(app.getString(R.string.wy_label_cannot_locate_myself));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.4);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// Leaving and reopening the screen makes it read the new fix. Bob is 0.01° of latitude
		// from the fix, about 1.11 km, shown as 1.1 and listed first. Zoe is about 11.1 km away.
		screens.back();
		screens.idle(300);
		screens.click("My neighbors");
		screens.idle(1000);
		assertEquals("Bob", text("wy_text"));
		assertEquals(app.getString(R.string.wy_label_now_from_me_x_kilometers, 1.1), text("wy_text4"));
		screens.waitFor(app.getString(R.string.wy_label_showing_x_of_y, 2, 2));
		screens.click("Zoe");
		screens.idle(1000);
		assertEquals("Zoe", text("wy_text2"));
	}

	@Test
	public void whoIsPlayingShowsFriendsOrEveryoneWithoutMixingTheTabsPages() throws Exception {
		String alice = player("Alice");
		player("Bob");
		// Bob becomes Alice's friend while Zoe only plays, so the Friends tab must list Bob alone.
		ChallengeApi.sendFriendInvitation(alice, "");
		await(26);
		player("Zoe");
		ChallengeApi.unlockAchievement("YOUR_ACHIEVEMENT_ID");
		await(41);
		backTo("Alice", alice);
		ChallengeApi.acceptAllInvitations();
		await(29);
		WiGame.startUI();
		screens.idle(1000);
		screens.click("Who is playing");
		screens.idle(1000);
		screens.waitFor("Bob");
		screens.waitFor(app.getString(R.string.wy_label_showing_x_of_y, 1, 1));
		assertNull(screens.find("Zoe"));

		// Switching to Everyone and straight back, with no idle between, checks that a late answer
		// for Everyone does not land on the Friends tab.
		screens.click("Everyone");
		screens.click("Friends");
		screens.idle(1000);
		screens.waitFor(app.getString(R.string.wy_label_showing_x_of_y, 1, 1));
		assertNull(screens.find("Zoe"));
		screens.click("Everyone");
		screens.idle(1000);
		screens.waitFor("105");
		screens.waitFor(app.getString(R.string.wy_label_showing_x_of_y, 2, 2));
	}

	@Test
	public void dashboardShowsAPlayerAndEachButtonDoesWhatItSays() throws Exception {
		String alice = player("Alice");
		String bob = player("Bob");
		// Bob uploads a 128×128 PNG portrait and reports latitude 31.21, so his dashboard has a
		// picture and is 1.1 km from Alice's fix at 31.2.
		Bitmap red = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		ChallengeApi.uploadPortrait(png.toByteArray());
		await(19);
		ChallengeApi.getNeighbors(31.21, 121.4, 0, 25);
		await(22);
		ChallengeApi.sendFriendInvitation(alice, "");
		await(26);
		backTo("Alice", alice);
		ChallengeApi.acceptAllInvitations();
		await(29);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.4);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		WiGame.startUI();
		screens.idle(1000);
		screens.click("Who is playing");
		screens.idle(1000);
		screens.click("Bob");
		screens.idle(1500);
		assertNotNull(((ImageView) screens.find("wy_image")).getDrawable());
		screens.waitFor("Bob has 1 friend");
		screens.waitFor("Bob played 1 game");
		screens.waitFor(app.getString(R.string.wy_label_now_from_me_x_kilometers, 1.1));

		screens.click("Remove friend");
		screens.idle(1000);
		assertEquals(app.getString(R.string.wy_toast_friend_is_removed), ShadowToast.getTextOfLatestToast());
		// After removal, Bob has no friends left.
		screens.waitFor("Bob has no friends yet.");
		screens.click("Add friend");
		screens.type("wy_edit", "Be my friend");
		screens.click("Send");
		screens.idle(1000);
		assertEquals(app.getString(R.string.wy_toast_friend_invitation_is_sent), ShadowToast.getTextOfLatestToast());
		// The invitation sent from the dashboard is read back from Bob's side with its text.
		ChallengeApi.getFriendInvitations(bob, 0, 25);
		assertEquals("Be my friend", ((List<ChatMessage>) await(25).data).get(0).getMessage());
		screens.click("Report user");
		screens.idle(1000);
		assertEquals(app.getString(R.string.wy_toast_user_is_reported), ShadowToast.getTextOfLatestToast());
		screens.click(app.getString(R.string.wy_item_locate));
		screens.idle(300);
		// The map intent names no component, so Screens records it in outside instead of starting
		// it, and its data carries Bob's coordinates and name.
		assertEquals("http://maps.google.com/maps?q=31.21,121.4(Bob)", screens.outside.get(0).getDataString());
		screens.click("Message");
		screens.idle(1000);
		assertEquals(app.getString(R.string.wy_title_message_history), text("wy_title"));
		screens.back();
		screens.back();
		// Alice opens her own dashboard, where tapping the portrait offers to choose a picture.
		screens.click("Alice");
		screens.idle(1000);
		screens.click("wy_image");
		screens.idle(500);
		screens.waitFor(app.getString(R.string.wy_item_choose_a_picture));
	}

	@Test
	public void shareGameSendsTheInvitationToThePickedFriends() throws Exception {
		String alice = player("Alice");
		String bob = player("Bob");
		ChallengeApi.sendFriendInvitation(alice, "");
		await(26);
		player("Zoe");
		ChallengeApi.sendFriendInvitation(alice, "");
		await(26);
		backTo("Alice", alice);
		WiGame.startUI();
		screens.idle(1000);
		screens.click("Who is playing");
		screens.idle(1000);
		screens.click(app.getString(R.string.wy_label_share_game_to_your_friends));
		screens.idle(1000);
		// The two invitations are not yet accepted, so Alice has no friends to share with.
		screens.waitFor(app.getString(R.string.wy_label_you_have_no_friends));
		screens.back();
		screens.back();
		screens.idle(300);
		ChallengeApi.acceptAllInvitations();
		await(29);
		screens.click("Fan club");
		screens.idle(1000);
		screens.click(app.getString(R.string.wy_item_share_app));
		screens.idle(1000);
		screens.click("Send");
		// Sending with no friend picked is refused with a toast.
		assertEquals(app.getString(R.string.wy_toast_select_one_friend_at_least), ShadowToast.getTextOfLatestToast());
		screens.click("Bob");
		screens.type("wy_edit", "Come along");
		screens.click("Send");
		screens.idle(1000);
		assertEquals(app.getString(R.string.wy_toast_app_invitation_sent), ShadowToast.getTextOfLatestToast());
		// After sending, the screen returns to the fan club.
		assertEquals(app.getString(R.string.wy_title_fan_club), text("wy_title"));
		backTo("Bob", bob);
		ChallengeApi.getAppMessages(0, 25);
		List<AppMessage> got = (List<AppMessage>) await(34).data;
		// Only Bob was picked, and his side lists exactly one app message with the typed text.
		assertEquals(1, got.size());
		assertEquals("Come along", got.get(0).getMessage());
	}
}
