package com.wiyun.game.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdFetcherTest {
	@Test
	public void testModeBannerCarriesTheCannedAd() {
		final Application app = RuntimeEnvironment.getApplication();
		final AdView view = new AdView(app);
		view.setResId("r1");
		view.setTestMode(true);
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
}
