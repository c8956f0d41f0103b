/*
 * Logs a fresh user in through SocialTestBase before the game starts, taps the main menu's second
 * button, and checks the text that each of the social home's three tabs shows.
 */
package com.velverel.GalaxyCraftCnLite;

import static com.velverel.GalaxyCraftCnLite.Phone.waitFor;
import static org.junit.Assert.assertNotNull;

import com.velverel.GalaxyCraftCnLite.model.StartModel;
import com.wiyun.game.HomeV3;
import com.wiyun.game.SocialTestBase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import dorvezo.pulsar.Pulsar;

/** The join: for a device whose player logged in before, the main menu's Login opens the social home with its three tabs. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialButtonJobTest extends SocialTestBase {
	@Test
	public void theSocialButtonOpensTheHomeWithItsThreeTabs() throws Exception {
		loginAs(newUser("Vega"));
		Phone phone = new Phone();
		waitFor("the main menu", () -> Pulsar.currentModel instanceof StartModel, 20000);
		// Second main-menu button: top 240 plus half its 34 px height, centred on the 575 to 705
		// span.
		phone.tap(640, 257);
		// Each poll idles the screens 50 ms so the pending activity start is processed before
		// top() is read.
		waitFor("the social home", () -> {
			phone.screens.idle(50);
			return phone.screens.top() instanceof HomeV3;
		}, 10000);
		phone.screens.idle(500);
		assertNotNull(phone.screens.find("Leaderboard"));
		phone.screens.click("wy_tab2");
		phone.screens.idle(300);
		assertNotNull(phone.screens.find("My friends"));
		phone.screens.click("wy_tab3");
		phone.screens.idle(300);
		assertNotNull(phone.screens.find("Featured games"));
	}
}
