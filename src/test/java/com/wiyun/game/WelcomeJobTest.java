/*
 * Walks a new device through the social first run against the test server: Welcome, then
 * LoginOrSwitch, where the suggested name is replaced, then GetMostOut, where status sharing is
 * switched off. Each step is checked by the screen on top and by the response codes awaited, and
 * the saved setting is read back from the server.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.wiyun.game.model.User;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** On a new device the player turns social on, picks a name, logs in and saves his sharing settings. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomeJobTest extends SocialTestBase {
	@Test
	public void newPlayerChoosesANameAndSavesHisSettings() throws Exception {
		WiGame.startUI();
		screens.idle(300);
		assertTrue(screens.top() instanceof Welcome);
		screens.click("Turn on social");
		screens.idle(500);
		assertTrue(screens.top() instanceof LoginOrSwitch);
		// The server suggests Player plus one more than its user count, so an empty store gives
		// Player1.
		assertEquals("Player1", ((TextView) screens.find("wy_edit")).getText().toString());
		screens.type("wy_edit", "Nova");
		screens.click("Log in with this name");
		final String id = (String) await(2).data;
		assertEquals(id, await(15).getExtra("user_id"));
		screens.idle(500);
		assertTrue(screens.top() instanceof GetMostOut);
		// This click turns status sharing off, so the settings response of code 16 must carry
		// false.
		screens.click("Share my status");
		screens.click("Continue");
		assertEquals("false", await(16).getExtra("share_status"));
		screens.idle(300);
		assertNull(screens.top());

		assertEquals("Nova", WiGame.getCurrentUser().getUsername());
		ChallengeApi.getUser(id);
		assertFalse(((User) await(15).data).isShareStatus());
	}
}
