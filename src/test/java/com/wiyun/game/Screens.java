package com.wiyun.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part for the social screens: the activities that are started are started in turn
 * under Robolectric, the top one gets the clicks and typing, finished ones are closed.
 */
public class Screens {
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	private final List<Activity> forResult = new ArrayList<Activity>();

	public Screens() {
		// Robolectric's SDK 35 fails activities embedded in a home screen with the sandbox flag on.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/** Runs the main thread for a while and starts the activities that were started meanwhile. */
	public void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			IntentForResult next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
			if (next != null) {
				screens.add(Robolectric.buildActivity(classOf(next.intent.getComponent().getClassName()), next.intent).setup());
				if (next.requestCode >= 0)
					forResult.add(top());
				continue;
			}
			closeFinishedPages();
			for (int i = screens.size() - 1; i >= 0; i--) {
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
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * A page of the top home that finished is handed to the home's finishFromChild, as a device's
	 * Activity.finish does for an embedded activity (Robolectric's finish only marks it).
	 */
	private void closeFinishedPages() {
		if (top() instanceof ActivityGroup) {
			ActivityGroup home = (ActivityGroup) top();
			Map<String, ?> pages = ReflectionHelpers.getField(home.getLocalActivityManager(), "mActivities");
			for (Object page : new ArrayList<Object>(pages.values())) {
				Activity a = ReflectionHelpers.getField(page, "activity");
				if (a != null && a.isFinishing())
					home.finishFromChild(a);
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

	/** Finds a shown view of the top screen by its id name or its text. */
	public View find(String idOrText) {
		View root = top().getWindow().getDecorView();
		int id = top().getResources().getIdentifier(idOrText, "id", top().getPackageName());
		View v = id == 0 ? null : findShown(root, id, null);
		return v != null ? v : findShown(root, 0, idOrText);
	}

	/** The first shown view with the id, or with the text when id is 0 (pages below the top one hide theirs). */
	private static View findShown(View v, int id, String text) {
		if (!v.isShown())
			return null;
		if (id != 0 ? v.getId() == id : v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findShown(((ViewGroup) v).getChildAt(i), id, text);
				if (found != null)
					return found;
			}
		}
		return null;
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

	public void type(String id, String text) {
		((TextView) find(id)).setText(text);
	}

	/** The back key, down and up, as a device sends it (a home pops its page on the key down). */
	public void back() {
		Activity a = top();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The top screen's window as a picture. */
	public Bitmap draw() {
		View root = top().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}
}
