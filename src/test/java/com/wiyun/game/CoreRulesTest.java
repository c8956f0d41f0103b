/*
 * Checks SDK rules that need no live server: the event bus's dispatch order, how response bodies
 * become models or error text, relative time formatting, the text codec and the loading overlay.
 * setUp points WiGame at a loopback port that was bound and then closed, so the requests sent by
 * WiGame.init fail rather than reach a server. tearDown destroys WiGame and waits for the bus to
 * stop, so the next test gets a fresh one.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.FrameLayout;

import com.wiyun.game.c.TimeFormatter;
import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.ButtonStateListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.ResponseParser;
import com.wiyun.game.model.AppMessage;
import com.wiyun.game.model.ChallengeSummary;
import com.wiyun.game.model.ChatMessage;
import com.wiyun.game.model.Config;
import com.wiyun.game.model.GameApp;
import com.wiyun.game.model.Topic;
import com.wiyun.game.util.TextCodec;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; closing the socket at once leaves an address
		// with nothing listening.
		final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		WiGame.serverUrl = "http://" + closed.getInetAddress().getHostAddress() + ":" + closed.getLocalPort() + "/";
		WiGame.init(app, "YOUR_WIGAME_APP_KEY", "YOUR_WIGAME_SECRET", true, true);
	}

	@After
	public void tearDown() throws InterruptedException {
		WiGame.destroy(app);
		SocialTestBase.awaitBusStopped();
	}

	/**
	 * Builds a response as the network layer would, with request code and HTTP status set.
	 * ResponseParser then fills data, failed and totalCount from the body.
	 */
	private static ApiResponse parse(int requestCode, int httpStatus, String body) {
		final ApiResponse r = new ApiResponse();
		r.requestCode = requestCode;
		r.httpStatus = httpStatus;
		ResponseParser.dispatch(body, r);
		return r;
	}

	@Test
	public void eventBusRunsFiltersInOrderThenNewestHandlerFirstUntilPropagateStops() throws Exception {
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(1);
		// Filters run first, in the order they were added. Handlers run newest first, so last,
		// added first, runs last. Clearing propagate stops the rest. Traced: 900 reaches f1, f2,
		// h2, h1; 901 stops after h2; 902 stops after f2 and reaches no handler; 903 reaches last,
		// which opens the latch.
		final ButtonStateListener f1 = r -> calls.add("f1:" + r.requestCode);
		final ButtonStateListener f2 = r -> {
			calls.add("f2:" + r.requestCode);
			r.propagate = r.requestCode != 902;
		};
		final EventListener h1 = r -> calls.add("h1:" + r.requestCode);
		final EventListener h2 = r -> {
			calls.add("h2:" + r.requestCode);
			r.propagate = r.requestCode != 901;
		};
		final EventListener last = r -> {
			if (r.requestCode == 903) {
				done.countDown();
			}
		};
		final EventBus bus = EventBus.getInstance();
		bus.addHandler(last);
		bus.addFilter(f1);
		bus.addFilter(f2);
		bus.addHandler(h1);
		bus.addHandler(h2);
		for (int code = 900; code <= 903; code++) {
			final ApiResponse r = new ApiResponse();
			r.requestCode = code;
			bus.enqueue(r);
		}
		// The bus delivers on its own thread in queue order, so the latch on 903 marks the point
		// where 900 to 902 are done.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		final List<String> seen;
		synchronized (calls) { // WiGame.init's own failing requests still reach the handlers on the bus's thread
			seen = new ArrayList<String>(calls);
		}
		// Only codes 900 to 902 are kept, which drops 903 and the calls made by WiGame.init's own
		// responses.
		seen.removeIf(s -> !s.matches(".*:90[0-2]"));
		assertEquals(Arrays.asList("f1:900", "f2:900", "h2:900", "h1:900", "f1:901", "f2:901", "h2:901", "f1:902", "f2:902"), seen);
	}

	@Test
	public void parserRoutesEachCodeToItsModel() {
		ApiResponse r = parse(25, 200, "[{\"id\":\"i1\",\"user_id\":\"u2\",\"message\":\"Be my friend\"}]");
		assertEquals("Be my friend", ((List<ChatMessage>) r.data).get(0).getMessage());
		// totalCount comes from total_count, not from the item count: 3 here against one item.
		r = parse(34, 200, "{\"total_count\":3,\"items\":[{\"id\":\"m1\",\"app_id\":\"1002\",\"user_id\":\"u2\"}]}");
		assertEquals("1002", ((List<AppMessage>) r.data).get(0).getAppId());
		assertEquals(3, r.totalCount);
		r = parse(47, 200, "{\"items\":[{\"app_id\":\"1001\",\"id\":\"c1\",\"status\":1,\"result\":2}]}");
		assertEquals(1, ((List<ChallengeSummary>) r.data).get(0).getStatus());
		// Code 33 yields one GameApp from the first item, and with no score in the body getMyScore
		// is -1.
		r = parse(33, 200, "{\"items\":[{\"app_id\":\"1002\",\"favorite\":true}]}");
		assertTrue(((GameApp) r.data).isFavorite());
		assertEquals(-1, ((GameApp) r.data).getMyScore());
		r = parse(54, 200, "{\"items\":[{\"id\":\"t1\",\"type\":\"idea\",\"last_username\":\"Bob\",\"focused\":true}]}");
		final Topic topic = ((List<Topic>) r.data).get(0);
		assertEquals("idea", topic.getCategory());
		assertEquals("Bob", topic.getLastPosterName());
		assertTrue(topic.isFocused());
		r = parse(68, 200, "{\"app_id\":\"1001\",\"show_challenge\":false,\"leaderboards\":[{\"id\":\"LB\"}]}");
		assertEquals("LB", ((Config) r.data).getLeaderboards().get(0).getId());
		// A body without display options still gives a config with five visible items.
		assertEquals(5, ((Config) r.data).getDisplayOptions().getVisibleItems().length);
		r = parse(4, 200, "{\"new\":true,\"username\":\"Player1\"}");
		assertEquals("Player1", r.data);
	}

	@Test
	public void parserFailuresAlwaysCarryText() {
		final String serverError = app.getString(R.string.wy_toast_server_error);
		// A 404 keeps the body as the message, while a 500 gets the generic server error text.
		ApiResponse r = parse(33, 404, "No such game.");
		assertTrue(r.failed);
		assertEquals("No such game.", r.data);
		assertEquals(serverError, parse(15, 500, "boom").data);
		// A 200 can still fail. An empty list, new:false with no items, a body that isn't JSON and
		// a user missing its fields each fail, with the server error text in data.
		r = parse(10, 200, "{\"items\":[]}");
		assertTrue(r.failed);
		assertEquals(serverError, r.data);
		assertEquals(serverError, parse(4, 200, "{\"new\":false,\"items\":[]}").data);
		assertEquals(serverError, parse(15, 200, "not json").data);
		r = parse(7, 200, "{\"user_id\":\"u1\"}");
		assertTrue(r.failed);
		assertEquals(serverError, r.data);
	}

	@Test
	public void timeFormatterNamesTheDistanceOrTheDate() {
		final TimeFormatter f = new TimeFormatter(false);
		final long now = System.currentTimeMillis();
		// A time equal to now still reads as one second.
		assertEquals("1 seconds ago", f.formatRelativeTime(app, now));
		// 30500 ms shows as 30 seconds, so the part of a second is dropped.
		assertEquals("30 seconds ago", f.formatRelativeTime(app, now - 30500));
		assertEquals("5 minutes ago", f.formatRelativeTime(app, now - 5 * 60000 - 500));
		assertEquals("3 hours ago", f.formatRelativeTime(app, now - 3 * 3600000 - 500));
		// 125 minutes reads as 2 hours plus the 5 leftover minutes.
		assertEquals("2 hours 5 minutes ago", f.formatRelativeTime(app, now - 125 * 60000 - 500));
		final Calendar c = Calendar.getInstance();
		// Two days back from day 1 or 2 would fall in the previous month, so this check runs only
		// later in the month.
		if (c.get(Calendar.DAY_OF_MONTH) > 2) {
			assertEquals("2 days ago", f.formatRelativeTime(app, now - 2 * 86400000L));
		}
		// An older date is written as year/month/day without zero padding; the true flag adds
		// hours and minutes.
		c.set(2020, Calendar.MARCH, 4, 15, 7);
		assertEquals("2020/3/4", f.formatRelativeTime(app, c.getTimeInMillis()));
		assertEquals("2020/3/4 15:07", new TimeFormatter(true).formatRelativeTime(app, c.getTimeInMillis()));
	}

	@Test
	public void textCodecEncodingIsSafeInFileNames() {
		// The outputs use the URL-safe Base64 alphabet without padding. "ab" gives "YWI" with no
		// "=", and the sextets that standard Base64 writes as "+" and "/" come out as "-" and "_".
		assertEquals("YWI", TextCodec.encode("ab"));
		assertEquals("Pz8-", TextCodec.encode("??>"));
		assertEquals("Pz8_", TextCodec.encode("???"));
		// Encoding twice a text with spaces, punctuation and a non-ASCII letter still gives only
		// letters, digits, "-" and "_".
		assertTrue(TextCodec.encode(TextCodec.encode("http://a.example/x y?z=1&w=\u00e9")).matches("[A-Za-z0-9_-]+"));
	}

	@Test
	public void loadingOverlayShowsOnceAndHidesWhenNoneShows() {
		final FrameLayout frame = new FrameLayout(app);
		// Hiding on null, or on a frame with no overlay, does nothing and throws nothing.
		ImageLoader.hideLoading(null);
		ImageLoader.hideLoading(frame);
		ImageLoader.showLoading(frame);
		// A second show adds no second overlay, so the frame keeps one child.
		ImageLoader.showLoading(frame);
		assertTrue(ImageLoader.isLoading(frame));
		assertEquals(1, frame.getChildCount());
		ImageLoader.hideLoading(frame);
		assertFalse(ImageLoader.isLoading(frame));
		assertEquals(0, frame.getChildCount());
	}
}
