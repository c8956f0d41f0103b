/*
 * Exercises the API layer against the test server without screens: login and the current-user
 * state, how a failed request carries its text, how an unlocked achievement is stored locally and
 * on the server, and how a downloaded image is cached. Each call is followed by await for its
 * answer, so checks run on settled state.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.model.Achievement;
import com.wiyun.game.model.User;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SocialApiTest extends SocialTestBase {
	@Test
	public void createdUserLogsInAndCurrentUserComesFromProfile() throws Exception {
		final String id = newUser("Alice");
		ChallengeApi.login(id);
		assertFalse(await(7).failed);
		// The login answer is followed by the profile answer. The current user is that very
		// object, with 100 points for a new user.
		final ApiResponse profile = await(15);

		assertTrue(WiGame.isLoggedIn());
		assertTrue(WiGame.isUserLoaded());
		assertFalse(WiGame.isLoggingIn());
		assertSame(profile.data, WiGame.getCurrentUser());
		assertEquals(id, WiGame.getCurrentUserId());
		assertEquals("Alice", WiGame.getCurrentUser().getUsername());
		assertEquals(100, WiGame.getCurrentUser().getPoint());
		assertEquals(id, WiGame.getAccount().getUserId());
		assertNotNull(awaitBroadcast("com.wiyun.game.LOGGED_IN"));
	}

	@Test
	public void failedRequestsCarryTheirTextAsData() throws Exception {
		newUser("Alice");
		// The taken name differs only in case, and the failure carries the 409 status with the
		// server's text as data.
		ChallengeApi.createUser("alice");
		ApiResponse r = await(2);
		assertTrue(r.failed);
		assertEquals(409, r.httpStatus);
		assertEquals("The name alice is already taken.", r.data);

		// Binding port 0 and closing the socket gives a loopback port with nothing listening.
		// Login there fails with the connection-problem text and a LOGIN_FAILED broadcast.
		final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		WiGame.serverUrl = "http://" + closed.getInetAddress().getHostAddress() + ":" + closed.getLocalPort() + "/";
		ChallengeApi.login("u1");
		r = await(7);
		assertTrue(r.failed);
		assertEquals(app.getString(R.string.wy_label_connection_problem), r.data);
		assertFalse(WiGame.isLoggedIn());
		assertNotNull(awaitBroadcast("com.wiyun.game.LOGIN_FAILED"));
	}

	@Test
	public void unlockedAchievementIsKeptLocallyAndOnTheServer() throws Exception {
		final String id = newUser("Alice");
		loginAs(id);
		WiGame.unlockAchievement("ACHIEVEMENT_GOLD_3_ID");
		assertFalse(await(41).failed);

		final Cursor c = AchievementDatabase.queryAchievements();
		boolean found = false;
		// A local row matches when column 1 holds the achievement id and column 3 holds a value
		// above zero.
		while (c.moveToNext()) {
			found |= "ACHIEVEMENT_GOLD_3_ID".equals(c.getString(1)) && c.getLong(3) > 0;
		}
		c.close();
		assertTrue(found);

		ChallengeApi.fetchAchievements("", 0, 25);
		for (Achievement a : (List<Achievement>) await(39).data) {
			// Only the unlocked achievement reports completed.
			assertEquals(a.getId().equals("ACHIEVEMENT_GOLD_3_ID"), a.isCompleted());
		}
		ChallengeApi.getUser(id);
		// The unlock raised the points from 100 to 110.
		assertEquals(110, ((User) await(15).data).getPoint());
	}

	@Test
	public void imageIsDownloadedFromTheServerThenServedFromTheCache() throws Exception {
		final String id = newUser("Alice");
		loginAs(id);
		final InputStream in = getClass().getResourceAsStream("/com/wiyun/game/ad/type_app.png");
		final byte[] png = new byte[in.available()];
		in.read(png);
		ChallengeApi.uploadPortrait(png);
		assertFalse(await(19).failed);
		ChallengeApi.getUser(id);
		final String url = ((User) await(15).data).getAvatarUrl();

		final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
		// The first load finds nothing cached and returns null while the download runs. After the
		// broadcast, the same call returns the bitmap and the map holds it under the prefix plus
		// the user id.
		assertNull(ImageLoader.loadBitmap(app, cache, false, "p_", id, url));
		assertNotNull(awaitBroadcast("com.wiyun.game.IMAGE_DOWNLOADED"));
		assertNotNull(ImageLoader.loadBitmap(app, cache, false, "p_", id, url));
		assertNotNull(cache.get("p_" + id));
	}
}
