/*
 * Checks the social UI's app screens: the fan club's favorite toggle and its hand-off to sharing,
 * the store's paging, a player's games and invitations, and an app's detail with its screenshot
 * gallery and full-screen workspace. Server state is set through ChallengeApi or, for the store,
 * through a SocialServer restarted on an enlarged seed file. openHome opens the social home on a
 * tab given by text or view id, and favorites counts a user's favorite apps through ChallengeApi,
 * so that screen actions can be checked against the server.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.wiyun.game.widget.Workspace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import wigame.server.SocialServer;

public class AppsJobTest extends SocialTestBase {
	private void openHome(String tab) {
		WiGame.startUI();
		screens.idle(1500);
		screens.click(tab);
		screens.idle(1000);
	}

	/**
	 * Sends the request and awaits its answer in one call, then counts the entries of the returned
	 * list.
	 */
	private int favorites(String userId) throws InterruptedException {
		return ((List<?>) await(32, ChallengeApi.getUserApps(userId, true, 0, 25)).data).size();
	}

	@Test
	public void fanClubTurnsTheFavoriteOnAndOffAndHandsOverToShareGame() throws Exception {
		String me = newUser("Nova");
		loginAs(me);
		openHome("Fan club");
		// other screens add and look up another game meanwhile
		await(37, ChallengeApi.addFavoriteApp("1003", null));
		await(33, ChallengeApi.getAppInfo("1003"));
		screens.idle(500);
		screens.click("Add GalaxyCraft Lite to favorites");
		screens.idle(1500);
		// Two: app 1003, added away from this screen, plus this game.
		assertEquals(2, favorites(me));
		screens.click("Remove GalaxyCraft Lite from favorites");
		screens.idle(1500);
		// Removing drops the count back to 1003 alone.
		assertEquals(1, favorites(me));
		screens.waitFor("Add GalaxyCraft Lite to favorites");

		screens.click("Share this game");
		screens.idle(1500);
		assertTrue(screens.page() instanceof ShareGame);
		screens.waitFor("Come and play GalaxyCraft Lite with me!");
	}

	@Test
	public void storePagesWithoutDuplicatesOnADoubleTapAndOpensTheDetail() throws Exception {
		// Extends the shared seed with 26 apps, ids 2000 to 2025 named Game 0 to Game 25, and
		// writes it to a file of its own.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/social-seed.json").toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < 26; i++) {
			seed.getJSONArray("apps").put(new JSONObject().put("app_id", String.valueOf(2000 + i)).put("app_name", "Game " + i));
		}
		File file = new File("target/store-seed.json");
		Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
		// The server is replaced by one serving that file, the client is pointed at it, and the
		// config is fetched again before anyone logs in.
		server.stop();
		server = new SocialServer(0, file);
		WiGame.serverUrl = server.getUrl();
		ChallengeApi.getConfig();
		await(68);
		loginAs(newUser("Nova"));
		openHome("wy_tab3");
		screens.click("Featured games");
		screens.idle(1500);
		ListView list = ((ListActivity) screens.page()).getListView();
		assertEquals(26, list.getCount());
		// Scrolls to the list's end so the Load 5 more row is laid out for the clicks.
		list.setSelection(25);
		screens.idle(300);
		screens.click("Load 5 more");
		screens.click("Load 5 more");
		screens.idle(1500);
		// 26 to 31 is one page of five, so the second, quick click loaded no further page.
		assertEquals(31, list.getCount());

		list.setSelection(0);
		screens.idle(300);
		screens.click("Puzzle Orbit");
		screens.idle(1500);
		assertTrue(screens.page() instanceof AppDetail);
		screens.waitFor("Seller: Orbit Works");
	}

	@Test
	public void myGamesAndInvitationsAndAnotherPlayersGamesComparedWithMine() throws Exception {
		String nova = newUser("Nova");
		String vega = newUser("Vega");
		loginAs(vega);
		ChallengeApi.addFavoriteApp("1003", null);
		await(37);
		ChallengeApi.inviteFriends("1003", "Try this", nova);
		await(35);
		ChallengeApi.inviteFriends("1004", "Race me", nova);
		await(35);
		loginAs(nova);
		openHome("wy_tab2");
		screens.click("My games");
		screens.idle(1500);
		screens.longClick("GalaxyCraft Lite", "Add to favorites");
		screens.idle(1500);
		assertEquals("Added to favorites.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, favorites(nova));

		screens.click("Invitations");
		screens.idle(1500);
		screens.longClick("Try this", "View game");
		screens.idle(1500);
		screens.waitFor("Seller: Orbit Works");
		// After wy_button3 on the detail, the invitation list holds Race me but no longer Try
		// this.
		screens.click("wy_button3");
		screens.idle(1500);
		screens.waitFor("Race me");
		assertNull(screens.find("Try this"));
		screens.longClick("Race me", "Clear all");
		screens.idle(1500);
		screens.waitFor("No game invitations.");

		// Opens another player's game list directly, by Vega's id and name, without going through
		// the UI.
		Intent intent = new Intent().putExtra("user_id", vega).putExtra("username", "Vega");
		WiGame.activityHost.startPage(UserAppList.class, intent);
		screens.idle(1500);
		screens.waitFor("Games of Vega");
		ListView list = ((ListActivity) screens.page()).getListView();
		assertEquals(4, list.getCount());
		screens.click("Puzzle Orbit");
		screens.idle(1500);
		assertTrue(screens.page() instanceof AppDetail);
	}

	/**
	 * Drags along y 200 from x1 to x2: one down event, five moves 10 ms apart, and one up event at
	 * 60 ms. From 300 to 20, each move advances 56 px.
	 */
	private void swipe(float x1, float x2) {
		long t = SystemClock.uptimeMillis();
		screens.top().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 200, 0));
		for (int i = 1; i <= 5; i++) {
			screens.top().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, 200, 0));
		}
		screens.top().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, 200, 0));
		screens.idle(1000);
		screens.draw(); // a frame: the workspace scrolls as it draws
	}

	@Test
	public void appDetailShowsTheAppAndItsScreenshotsPageInTheGallery() throws Exception {
		loginAs(newUser("Nova"));
		openHome("wy_tab3");
		screens.click("Featured games");
		screens.idle(1500);
		screens.click("Puzzle Orbit");
		screens.idle(2000);
		assertNotNull(((AppDetail) screens.page()).bitmapCache.get("app_1003"));
		screens.waitFor("$1.99");
		screens.waitFor("Free trial of ten levels");
		screens.waitFor("Sixty levels of orbits to set right, from one moon to whole star systems.");
		await(70, ChallengeApi.requestAppInfo("1002")); // another detail screen's game
		screens.idle(500);
		screens.waitFor("Seller: Orbit Works");
		Gallery gallery = (Gallery) screens.find("wy_gallery");
		assertEquals(3, gallery.getCount());
		// getChildAt takes an index among the visible children, so the first visible position is
		// subtracted to reach item 1, the second screenshot.
		gallery.performItemClick(gallery.getChildAt(1 - gallery.getFirstVisiblePosition()), 1, 1);
		screens.idle(1500);

		FullImageGallery full = (FullImageGallery) screens.top();
		Workspace workspace = (Workspace) full.findViewById(R.id.wy_workspace);
		assertEquals(3, workspace.getScreenCount());
		// Opened on the clicked screenshot: a scroll of one width is screen 1 of 0 to 2.
		assertEquals(workspace.getWidth(), workspace.getScrollX());
		swipe(300, 20);
		assertEquals(2 * workspace.getWidth(), workspace.getScrollX());
		assertNotNull(((ImageView) workspace.getScreen(2).findViewById(R.id.wy_image)).getDrawable());
		// After 3.5 s idle the indicator runs its fade-out, and the swipe back starts the fade-in.
		screens.idle(3500);
		assertSame(full.fadeOutAnimation, full.indicator.getAnimation());
		swipe(20, 300);
		assertSame(full.fadeInAnimation, full.indicator.getAnimation());
		assertEquals(workspace.getWidth(), workspace.getScrollX());
	}
}
