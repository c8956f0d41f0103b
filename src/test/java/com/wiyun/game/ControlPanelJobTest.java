/*
 * Drives the profile menu of the new home through one logged-in player in a single ordered run.
 * Each menu entry is opened and left, then the name, the avatar and the location-sharing flag are
 * changed. Each change is checked in the server's response and in WiGame's cached current user.
 * Every later step relies on the Edit profile menu that the loop leaves open.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.wiyun.game.model.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The profile's menu opens each account screen; a new name, a picked portrait and back to the default, the privacy settings. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlPanelJobTest extends SocialTestBase {
	@Test
	public void menuOpensEachScreenAndTheProfileChanges() throws Exception {
		final String vega = newUser("Vega");
		loginAs(vega);
		WiGame.startUI();
		screens.idle(300);
		final HomeV3 home = (HomeV3) screens.top();
		screens.click("wy_tab2");
		screens.idle(300);
		screens.click("Edit profile");
		screens.idle(300);
		// Each row pairs a menu label with the activity class expected on top of the home's local
		// activity manager after the click. The back step returns to the menu before the next row.
		final Object[][] items = { { "Account retrieval", AccountRetrieval.class }, { "Change name", ChangeMyName.class },
				{ "Change avatar", ChangeMyPortrait.class }, { "Switch account", SwitchAccount.class },
				{ "Create new account", Login.class }, { "Privacy and other settings", PrivacyAndOtherSettings.class },
				{ "Import friends", SearchUser.class } };
		for (Object[] item : items) {
			screens.click((String) item[0]);
			assertEquals(item[1], home.getLocalActivityManager().getCurrentActivity().getClass());
			screens.back();
			screens.idle(100);
		}

		screens.click("Change name");
		screens.idle(300);
		screens.type("wy_edit", "Lyra");
		screens.click("Submit");
		// The name is checked twice: first in the response's extra, then in the cached user once
		// the screen has idled and taken that response.
		assertEquals("Lyra", await(18).getExtra("username"));
		screens.idle(300);
		assertEquals("Lyra", WiGame.getCurrentUser().getUsername());

		screens.click("Change avatar");
		screens.idle(300);
		screens.click("Choose a picture");
		// peekNextStartedActivity shows the picker intent without consuming it, so it can be
		// handed to receiveResult as the request being answered.
		final Intent pick = shadowOf(app).peekNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picture is 300 by 200, not square, so the 128 by 128 checks below show that the
		// upload is resized rather than sent as picked.
		final Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		final Uri uri = Uri.parse("content://media/external/images/media/7");
		// Registering the PNG bytes under this content URI lets the portrait screen read the
		// picked image through the content resolver.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertFalse(await(19).failed);
		final String avatar = ((User) await(15).data).getAvatarUrl();
		try (InputStream in = new URL(server.getUrl() + avatar).openStream()) {
			final Bitmap uploaded = BitmapFactory.decodeStream(in);
			assertEquals(128, uploaded.getWidth());
			assertEquals(128, uploaded.getHeight());
		}
		screens.click("Use the default icon");
		assertFalse(await(20).failed);
		assertEquals("", ((User) await(15).data).getAvatarUrl());
		screens.back();
		screens.idle(300);

		screens.click("Privacy and other settings");
		screens.idle(300);
		// One click turns sharing off, so a new user starts with it on. getUser then fetches the
		// stored profile to prove the server kept the change.
		screens.click("Share my location");
		screens.click("Submit");
		assertFalse(await(16).failed);
		ChallengeApi.getUser(vega);
		assertFalse(((User) await(15).data).isShareLocation());
		screens.idle(300);
		assertFalse(WiGame.getCurrentUser().isShareLocation());
		// a change left without submitting it is not taken
		screens.click("Privacy and other settings");
		screens.idle(300);
		screens.click("Share my location");
		screens.back();
		screens.idle(300);
		assertFalse(WiGame.getCurrentUser().isShareLocation());
	}
}
