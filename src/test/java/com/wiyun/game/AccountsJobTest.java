/*
 * Drives the social UI as Vega through the Edit profile menu: account retrieval with email and
 * password, switching to Orion from the device's account list, switching back by logging in with
 * Vega's email, and unbinding. Each step checks the user id or email that the awaited response
 * carries. After unbinding and a restart, startUI must open the Welcome screen.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wiyun.game.event.ApiResponse;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Account retrieval, switching among the device's accounts, logging in to another by its email, unbinding. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsJobTest extends SocialTestBase {
	@Test
	public void retrievalSwitchAnotherAccountAndUnbind() throws Exception {
		final String orion = newUser("Orion"), vega = newUser("Vega");
		loginAs(vega);
		WiGame.startUI();
		screens.idle(300);
		screens.click("wy_tab2");
		screens.idle(300);
		openProfileItem("Account retrieval");
		screens.type("wy_edit", "vega@example.com");
		screens.type("wy_edit4", "stars");
		screens.type("wy_edit5", "stars");
		screens.click("wy_button");
		assertEquals("vega@example.com", await(21).getExtra("email"));
		assertEquals(vega, await(15).getExtra("user_id"));

		openProfileItem("Switch account");
		// Waits until the account list has loaded before Orion's entry is clicked.
		screens.waitFor("Vega");
		screens.click("Orion");
		assertEquals(orion, await(15).getExtra("user_id"));
		assertEquals(orion, WiGame.getCurrentUserId());

		openProfileItem("Switch account");
		screens.click("wy_button");
		screens.idle(300);
		screens.type("wy_edit", "vega@example.com");
		screens.type("wy_edit3", "stars");
		screens.click("wy_button");
		// The email lookup must succeed before its result offers the login button.
		final ApiResponse found = await(6);
		assertFalse(found.failed);
		screens.idle(300);
		screens.click("Log in with this account");
		assertEquals(vega, await(15).getExtra("user_id"));
		assertTrue(WiGame.getAccount().isBound());

		openProfileItem("Unbind account");
		screens.click("wy_button");
		assertFalse(await(3).failed);
		assertFalse(WiGame.isLoggedIn());
		// Backs out of every open screen so the restart begins with none.
		while (screens.top() != null) {
			screens.back();
			screens.idle(200);
		}
		restart();
		WiGame.startUI();
		screens.idle(300);
		assertTrue(screens.top() instanceof Welcome);
	}

	/**
	 * Opens one Edit profile entry, idling before and after each click so each screen is up before
	 * the next click.
	 */
	private void openProfileItem(String item) {
		screens.idle(300);
		screens.click("Edit profile");
		screens.idle(300);
		screens.click(item);
		screens.idle(500);
	}
}
