/*
 * Exercises the ad classes under Robolectric: the fixed ad that test mode must return, drawing
 * two-line text without logging errors, and how an AdView's refresh timer follows its attachment
 * to a window.
 */
package com.wiyun.game.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdFetcherTest {
	@Test
	public void testModeBannerCarriesTheCannedAd() {
		final Application app = RuntimeEnvironment.getApplication();
		final AdView view = new AdView(app);
		view.setResId("r1");
		view.setTestMode(true);
		// Test mode is expected to return the same fixed values whatever the view holds, except
		// resId, which must echo the view's r1; the icon only has to be present.
		final AdData ad = AdFetcher.loadAd(app, view);
		assertEquals("1111111111", ad.adKey);
		assertEquals("5555555555", ad.adSource);
		assertEquals(AdView.AD_TYPE_BANNER, ad.adLayout);
		assertEquals("text/html", ad.contentType);
		assertEquals("http://www.baidu.com", ad.target);
		assertEquals("http://www.baidu.com", ad.trackingUrl);
		assertEquals("23423423424", ad.serial);
		assertEquals(0xdebb1de3, ad.backgroundColor);
		assertEquals(0xff000000, ad.textColor);
		assertEquals("r1", ad.resId);
		assertNotNull(ad.icon);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textWithANewlineIsDrawn() {
		final AdData ad = new AdData();
		ad.text = "Play\nnow";
		final AdContainerView view = new AdContainerView(RuntimeEnvironment.getApplication(), ad, null);
		view.layout(0, 0, 320, 50);
		// Native graphics makes the draw rasterize into a real 320x50 bitmap. The test passes when
		// nothing is logged at error level under the WiYun tag, and a failing entry's message
		// becomes the assertion message.
		view.draw(new Canvas(Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888)));
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WiYun"))
			assertNotEquals(item.msg, Log.ERROR, item.type);
	}

	@Test
	public void aRemovedViewStopsItsRefreshAndStartsItAgainWhenAddedBack() {
		final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		final ViewGroup content = (ViewGroup) screen.get().findViewById(android.R.id.content);
		final AdView view = new AdView(screen.get());
		content.addView(view);
		// The activity is set up and focused, with the view attached, before the interval is set,
		// so the timer the test checks is expected to exist by then.
		screen.windowFocusChanged(true);
		view.setRefreshInterval(30);
		content.removeView(view);
		// refreshTimer is read by reflection. Detaching must set it to null, and attaching again,
		// with the interval of 30 still set, must set it again.
		assertNull(ReflectionHelpers.getField(view, "refreshTimer"));
		content.addView(view);
		assertNotNull(ReflectionHelpers.getField(view, "refreshTimer"));
		view.setRefreshInterval(0);
	}
}
