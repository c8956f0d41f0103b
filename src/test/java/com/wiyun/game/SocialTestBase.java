package com.wiyun.game;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wigame.server.SocialServer;

/**
 * Starts the stand-in server on a free port, points WiGame at it and records every response; the
 * screens that are started are walked by screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SocialTestBase {
	protected Application app;
	protected SocialServer server;
	protected final Screens screens = new Screens();
	private final BlockingQueue<ApiResponse> responses = new LinkedBlockingQueue<ApiResponse>();
	private final EventListener recorder = new EventListener() {
		public void handle(ApiResponse response) {
			responses.add(response);
		}
	};

	@Before
	public void startServer() throws Exception {
		server = new SocialServer(0, new File("stubs/social-seed.json"));
		WiGame.serverUrl = server.getUrl();
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		WiGame.init(app, "YOUR_WIGAME_APP_KEY", "YOUR_WIGAME_SECRET", true, true);
		EventBus.getInstance().addHandler(recorder);
	}

	@After
	public void stopServer() throws InterruptedException {
		WiGame.destroy(app);
		awaitBusStopped();
		server.stop();
	}

	/** WiGame.destroy stops the bus; its thread must end before init starts the next one, or both deliver. */
	static void awaitBusStopped() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("WiGame Event Dispatcher"))
				t.join(5000);
	}

	/** The game starts again on this device: WiGame comes up anew and logs the stored account in. */
	protected void restart() throws InterruptedException {
		WiGame.destroy(app);
		awaitBusStopped();
		EventBus.getInstance().addHandler(recorder);
		WiGame.init(app, "YOUR_WIGAME_APP_KEY", "YOUR_WIGAME_SECRET", true, true);
	}

	/** The next response of the code, skipping others; the main looper runs meanwhile. */
	protected ApiResponse await(int requestCode) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			final ApiResponse r = responses.poll(20, TimeUnit.MILLISECONDS);
			if (r != null && r.requestCode == requestCode) {
				return r;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("no response of code " + requestCode);
	}

	/** The response to the request of that id, skipping earlier ones of its code (a screen's own). */
	protected ApiResponse await(int requestCode, long asked) throws InterruptedException {
		ApiResponse r;
		do {
			r = await(requestCode);
		} while (r.requestId != asked);
		return r;
	}

	/** The first broadcast of the action, or null when none comes; the main looper runs meanwhile. */
	protected Intent awaitBroadcast(String action) {
		final long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			final List<Intent> sent = shadowOf(app).getBroadcastIntents();
			synchronized (sent) { // the screens and WiGame broadcast from other threads too
				for (Intent i : sent) {
					if (action.equals(i.getAction())) {
						return i;
					}
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return null;
	}

	protected String newUser(String name) throws InterruptedException {
		ChallengeApi.createUser(name);
		return (String) await(2).data;
	}

	protected void loginAs(String userId) throws InterruptedException {
		ChallengeApi.login(userId);
		assertFalse(await(7).failed);
		assertFalse(await(15).failed);
	}

	/** A new player on a device of his own, logged in there. */
	protected String player(String name) throws InterruptedException {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + name);
		String id = newUser(name);
		loginAs(id);
		return id;
	}

	protected void backTo(String name, String id) throws InterruptedException {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + name);
		loginAs(id);
	}

	/** From the social home, the row of the "me" tab. */
	protected void openMine(String row) {
		WiGame.startUI();
		screens.idle(1000);
		screens.click("wy_tab2");
		screens.idle(300);
		screens.click(row);
		screens.idle(1000);
	}
}
