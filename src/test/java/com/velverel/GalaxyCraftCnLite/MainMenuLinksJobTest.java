/*
 * Drives the running game through Phone taps. It waits for the main menu and taps Author with an
 * extra browser registered, then checks that a VIEW intent with an http URL starts. It confirms
 * the event bus delivers a response. It then taps Exit under a security manager that records
 * System.exit calls instead of exiting. Finally it checks exit status 0, that the activity is
 * finishing, and that the bus delivers nothing more.
 */
package com.velverel.GalaxyCraftCnLite;

import static com.velverel.GalaxyCraftCnLite.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.velverel.GalaxyCraftCnLite.model.StartModel;
import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import dorvezo.pulsar.Pulsar;

/** The main menu's Author button opens the browser; Exit ends the game and the social layer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuLinksJobTest {
	@Test
	public void authorOpensTheBrowserAndExitEndsTheGame() throws Exception {
		Phone phone = new Phone();
		waitFor("the main menu", () -> Pulsar.currentModel instanceof StartModel, 20000);

		// a phone whose browser is not the stock one
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(phone.activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(phone.activity.getPackageManager()).addIntentFilterForActivity(browser, web);
		// With checkActivities on, starting an activity fails unless a registered activity
		// resolves the intent, so the browser's filter must match; the check is turned off again
		// once the intent is seen.
		shadowOf(phone.activity.getApplication()).checkActivities(true);
		phone.tap(640, 297);
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
		// still take it.
		waitFor("the browser", () -> shadowOf(phone.activity).peekNextStartedActivity() != null, 5000);
		shadowOf(phone.activity.getApplication()).checkActivities(false);
		Intent i = shadowOf(phone.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http", i.getData().getScheme());

		List<ApiResponse> delivered = new CopyOnWriteArrayList<>();
		// the test's own responses alone: WiGame.init's failing request may still reach the bus
		EventBus.getInstance().addHandler(r -> { if (r.requestCode == 0) delivered.add(r); });
		EventBus.getInstance().enqueue(new ApiResponse());
		waitFor("a response while the game runs", () -> delivered.size() == 1, 5000);

		List<Integer> exits = new CopyOnWriteArrayList<>();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				// Throwing after recording the status stops the exit itself, so the test JVM keeps
				// running.
				throw new SecurityException("System.exit(" + status + ") stopped by the test");
			}
		});
		try {
			phone.tap(640, 337);
			waitFor("System.exit", () -> !exits.isEmpty(), 5000);
		} finally {
			// Cleared in finally, so a failed wait does not leave exits blocked for later tests.
			System.setSecurityManager(null);
		}
		assertEquals(0, (int) exits.get(0));
		assertTrue(phone.activity.isFinishing());
		EventBus.getInstance().enqueue(new ApiResponse());
		// Gives the bus half a second to deliver; a count still at 1 shows the handler receives
		// nothing after Exit.
		Phone.sleep(500);
		assertEquals("no delivery after Exit", 1, delivered.size());
	}
}
