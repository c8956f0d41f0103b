package com.velverel.GalaxyCraftCnLite;

import static com.velverel.GalaxyCraftCnLite.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.velverel.GalaxyCraftCnLite.model.BattleModel;
import com.wiyun.game.R;
import com.wiyun.game.SocialTestBase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A logged-in player wins a level's three gold; the social button's achievements show the unlock. */
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoldAchievementJobTest extends SocialTestBase {
	@Test
	public void aGoldLevelUnlocksTheAchievementOnTheServer() throws Exception {
		loginAs(newUser("Vega"));
		Phone phone = new Phone();
		BattleModel b = phone.playBattle();

		b.wave = 5; // the level's last wave is over, nothing spent
		waitFor("three gold", () -> b.gold == 3, 10000);
		assertFalse(await(41).failed);
		phone.tap(400, 240); // the level's card
		phone.tap(40, 40);
		waitFor("the pause menu", () -> PauseMenuJobTest.open(phone.screen()), 5000);
		phone.tap(400, 216); // the pause menu's social button
		phone.screens.idle(2000);
		phone.screens.click("Achievements");
		phone.screens.idle(1500);
		View bronze = (View) phone.screens.find("Bronze hoard").getParent().getParent();
		assertEquals(View.VISIBLE, bronze.findViewById(R.id.wy_text).getVisibility()); // achieved at
	}
}
