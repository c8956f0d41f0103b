/*
 * Checks the error paths of the home, dashboard and account screens. These cover a server that is
 * unreachable or never answers, a blank or taken name, and a refused email or password. Each test
 * starts from users made through SocialTestBase and reads the outcome from awaited responses,
 * toasts and the screen on top.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The branches and refusals of the home, the dashboard and the account screens. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeAndAccountsRulesTest extends SocialTestBase {
	@Test
	public void aFailedProfileLeavesTheHomeWorking() throws Exception {
		loginAs(newUser("Vega"));
		WiGame.startUI();
		screens.idle(300);
		// Leaving the try closes the socket, so the profile request goes to a port with nothing
		// listening.
		try (ServerSocket closed = new ServerSocket(0)) {
			WiGame.serverUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
		// Moving the last refresh back past a minute makes the tab of my items ask for the profile
		// again.
		WiGame.lastUserRefreshTime -= 61000;
		screens.click("wy_tab2");
		assertTrue(await(15).failed);
		screens.click("wy_tab3");
		screens.idle(300);
		screens.waitFor("Featured games");
	}

	@Test
	public void aTileShownDisabledCannotBeOpened() throws Exception {
		loginAs(newUser("Vega"));
		// This socket stays open but nothing accepts on it, so the login started by restart stays
		// pending and the tiles stay disabled.
		try (ServerSocket silent = new ServerSocket(0)) {
			WiGame.serverUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
			restart();
			WiGame.startUI();
			screens.idle(300);
			assertTrue(WiGame.isLoggingIn());
			assertFalse(screens.find("Leaderboard").isEnabled());
			screens.click("Leaderboard");
			screens.click("Achievements");
			screens.click("Challenges");
			// Clicks on disabled tiles open nothing, so the dashboard is still the current page.
			assertEquals(Dashboard.class, ((HomeV3) screens.top()).getLocalActivityManager().getCurrentActivity().getClass());
		}
	}

	@Test
	public void welcomeLogsInTheAccountBoundToTheDevice() throws Exception {
		final String rigel = newUser("Rigel");
		WiGame.startUI();
		screens.idle(300);
		screens.click("Turn on social");
		screens.idle(500);
		assertEquals("Rigel", ((TextView) screens.find("wy_text3")).getText().toString());
		screens.click("Log in with this account");
		assertEquals(rigel, await(15).getExtra("user_id"));
		screens.idle(300);
		assertTrue(screens.top() instanceof GetMostOut);
	}

	@Test
	public void anEmptyOrTakenNameIsRefused() throws Exception {
		// Rigel is made under another device id, so the welcome on device-1 offers a new name
		// instead of an existing account.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
		newUser("Rigel");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		WiGame.startUI();
		screens.idle(300);
		screens.click("Turn on social");
		screens.idle(500);
		screens.type("wy_edit", " ");
		screens.click("Log in with this name");
		assertEquals("The name cannot be empty.", ShadowToast.getTextOfLatestToast());
		// A lower-case copy of a taken name gets 409, and the login screen stays on top.
		screens.type("wy_edit", "rigel");
		screens.click("Log in with this name");
		assertEquals(409, await(2).httpStatus);
		screens.idle(300);
		assertEquals("The name rigel is already taken.", ShadowToast.getTextOfLatestToast());
		assertTrue(screens.top() instanceof LoginOrSwitch);
	}

	@Test
	public void anotherAccountNeedsAValidEmailAndItsPassword() throws Exception {
		WiGame.startUI();
		screens.idle(300);
		screens.click("Turn on social");
		screens.idle(500);
		screens.click("Switch account");
		screens.idle(300);
		assertTrue(screens.top() instanceof UseAnotherAccount);
		// A malformed address and an empty password are each refused on the device. Only the third
		// try sends a request, which the server answers with 403.
		screens.type("wy_edit", "vega@example");
		screens.type("wy_edit3", "stars");
		screens.click("wy_button");
		assertEquals("The email is not valid.", ShadowToast.getTextOfLatestToast());
		screens.type("wy_edit", "vega@example.com");
		screens.type("wy_edit3", "");
		screens.click("wy_button");
		assertEquals("The password cannot be empty.", ShadowToast.getTextOfLatestToast());
		screens.type("wy_edit3", "stars");
		screens.click("wy_button");
		assertEquals(403, await(6).httpStatus);
		screens.idle(300);
		assertEquals("Wrong e-mail, mobile number or password.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTakenNewNameShowsTheServersText() throws Exception {
		newUser("Rigel");
		loginAs(newUser("Vega"));
		WiGame.startUI();
		screens.idle(300);
		screens.click("wy_tab2");
		screens.idle(300);
		screens.click("Edit profile");
		screens.idle(300);
		screens.click("Change name");
		screens.idle(300);
		// The toast repeats the name as typed, and the cached user keeps its old name after the
		// refusal.
		screens.type("wy_edit", "RIGEL");
		screens.click("Submit");
		assertEquals(409, await(18).httpStatus);
		screens.idle(300);
		assertEquals("The name RIGEL is already taken.", ShadowToast.getTextOfLatestToast());
		assertEquals("Vega", WiGame.getCurrentUser().getUsername());
	}
}
