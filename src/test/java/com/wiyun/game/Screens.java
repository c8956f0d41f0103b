package com.wiyun.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.velverel.GalaxyCraftCnLite.Phone;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part for the social screens: the activities that are started are started in turn
 * under Robolectric, the top one gets the clicks and typing, finished ones are closed.
 */
public class Screens {
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	private final Set<Activity> finishedChildren = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());
	private final List<Activity> forResult = new ArrayList<Activity>();
	/** Intents started for other apps (a browser, maps), which are not started here. */
	public final List<Intent> outside = new ArrayList<Intent>();

	public Screens() {
		// Robolectric's SDK 35 fails activities embedded in a home screen with the sandbox flag on.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	// Robolectric's own TabHost keeps tabs in a list and starts no tab activity; these empty shadows
	// (robolectric.properties) let the real TabHost, TabSpec and TabActivity run, as on a device.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/**
	 * Runs the main thread for a while, its clock going with the real one (delayed posts come due),
	 * and starts the activities that were started meanwhile.
	 */
	public void idle(long ms) {
		long end = System.currentTimeMillis() + ms, last = System.currentTimeMillis();
		List<IntentForResult> started = new ArrayList<IntentForResult>();
		do {
			// the main thread's clock keeps up with the real one, so delayed messages and animations run
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			// Robolectric hands the started screens back newest first; they start in the order they were started
			started.clear();
			for (IntentForResult next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null;)
				started.add(0, next);
			for (IntentForResult next : started) {
				// another app's screen (a picker, the camera) is not started here; a test answers it
				if (next.intent.getComponent() == null)
					outside.add(next.intent);
				else {
					// a screen started with CLEAR_TOP closes its running instance and those above it
					for (int i = 0; (next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < screens.size(); i++) {
						if (screens.get(i).get().getClass().getName().equals(next.intent.getComponent().getClassName())) {
							while (screens.size() > i)
								screens.remove(screens.size() - 1).pause().stop().destroy();
						}
					}
					screens.add(Robolectric.buildActivity(classOf(next.intent.getComponent().getClassName()), next.intent).setup());
					if (next.requestCode >= 0)
						forResult.add(top());
				}
			}
			for (ActivityController<?> s : screens) {
				// Robolectric's finish() of a page embedded in a home only marks it; a device tells the home
				Activity page = s.get() instanceof ActivityGroup ? ((ActivityGroup) s.get()).getLocalActivityManager().getCurrentActivity() : null;
				if (page != null && page.isFinishing() && !page.isDestroyed())
					s.get().finishFromChild(page);
			}
			for (int i = screens.size() - 1; i >= 0; i--) {
				passFinish(screens.get(i).get());
				if (screens.get(i).get().isFinishing()) {
					Activity done = screens.remove(i).pause().stop().destroy().get();
					// a screen started for a result hands it to the one below, which started it
					if (forResult.remove(done) && i > 0)
						shadowOf(screens.get(i - 1).get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end || !started.isEmpty());
	}

	// Robolectric's finish only marks an embedded activity; a device tells its group
	private void passFinish(Activity a) {
		if (a instanceof ActivityGroup) {
			ActivityGroup group = (ActivityGroup) a;
			for (Object r : new ArrayList<Object>((List<?>) ReflectionHelpers.getField(group.getLocalActivityManager(), "mActivityArray"))) {
				Activity child = ReflectionHelpers.getField(r, "activity");
				if (child != null && child.isFinishing() && finishedChildren.add(child))
					group.finishFromChild(child);
				else if (child != null)
					passFinish(child);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(String name) {
		try {
			return (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The social screen on top, or null when the game shows. */
	public Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	/**
	 * Finds a shown view of the top screen by its id name or its text, also in the windows of the
	 * activities it embeds (tabs), which findViewById does not enter.
	 */
	public View find(String idOrText) {
		View root = top().getWindow().getDecorView();
		int id = top().getResources().getIdentifier(idOrText, "id", top().getPackageName());
		View v = id == 0 ? null : find(root, id, null);
		return v != null ? v : find(root, 0, idOrText);
	}

	private static View find(View v, int id, String text) {
		if (!v.isShown())
			return null;
		if (id != 0 ? v.getId() == id : v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Runs the main thread until a view of the top screen shows, as a server's answer comes late on a loaded machine; fails after 10 s. */
	public void waitFor(String idOrText) {
		Phone.waitFor(idOrText, () -> {
			idle(50);
			return find(idOrText) != null;
		}, 10000);
	}

	/** Clicks a view of the top screen: a list row by its item click, a button (also in a row) or anything else by its own. */
	public void click(String idOrText) {
		View v = find(idOrText);
		if (v == null)
			throw new IllegalStateException("no view " + idOrText);
		for (View row = v; !v.isClickable() && row.getParent() instanceof View; row = (View) row.getParent()) {
			if (row.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
	}

	/** The page a home on top shows (the current activity of its group), else the top screen. */
	public Activity page() {
		Activity page = top() instanceof ActivityGroup ? ((ActivityGroup) top()).getLocalActivityManager().getCurrentActivity() : null;
		return page != null ? page : top();
	}

	/** Long-presses a view of the top screen and picks the item of the context menu that opens. */
	public void longClick(String idOrText, String menuItem) {
		find(idOrText).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (menuItem.equals(String.valueOf(items.getItem(i))))
				shadowOf(menu).clickOnItem(i);
		}
	}

	public void type(String id, String text) {
		((TextView) find(id)).setText(text);
	}

	/** The back key, pressed and let go, as a device sends it to the top screen. */
	public void back() {
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The top screen's window as a picture, its animations at the present time as a frame shows them. */
	public Bitmap draw() {
		View root = top().getWindow().getDecorView();
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}
}
