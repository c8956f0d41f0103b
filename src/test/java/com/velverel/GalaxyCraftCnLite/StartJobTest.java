/*
 * Starts the game, checks at once that the logo model is current, then polls until the main menu's
 * model is current and its four buttons are drawn.
 */
package com.velverel.GalaxyCraftCnLite;

import static com.velverel.GalaxyCraftCnLite.Phone.waitFor;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.velverel.GalaxyCraftCnLite.model.LogoModel;
import com.velverel.GalaxyCraftCnLite.model.StartModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import dorvezo.pulsar.Pulsar;

/** The logo, then the main menu with its buttons drawn. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobTest {
	@Test
	public void theLogoLeadsToTheMainMenuWithItsButtonsDrawn() {
		Phone phone = new Phone();
		assertTrue(Pulsar.currentModel instanceof LogoModel);
		waitFor("the main menu", () -> Pulsar.currentModel instanceof StartModel, 20000);
		waitFor("Start, Login, Author and Exit drawn", () -> buttonsDrawn(phone.screen()), 5000);
	}

	/** Each of the four buttons (130x34, 40 px apart) has its own colour and a white word. */
	static boolean buttonsDrawn(Bitmap s) {
		// Background colour, sampled at a point left of every button; a button pixel equal to it
		// means that button is not drawn yet.
		int back = s.getPixel(400, 300);
		// Tops 200, 240, 280 and 320: four 130x34 boxes starting at x 575.
		for (int top = 200; top <= 320; top += 40) {
			if (s.getPixel(585, top + 17) == back)
				return false;
			int white = 0;
			for (int x = 575; x < 705; x++)
				for (int y = top; y < top + 34; y++)
					if ((s.getPixel(x, y) & 0xffffff) == 0xffffff)
						white++;
			// At least 20 pure white pixels (alpha masked off) out of the box's 4420 count as its
			// word.
			if (white < 20)
				return false;
		}
		return true;
	}
}
