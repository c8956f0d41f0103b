package com.wiyun.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part for the social screens: the activities that are started are started in turn
 * under Robolectric, the top one gets the clicks and typing, finished ones are closed.
 */
public class Screens {
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	public Screens() {
		// Robolectric's SDK 35 fails activities embedded in a home screen with the sandbox flag on.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/** Runs the main thread for a while and starts the activities that were started meanwhile. */
	public void idle(long ms) {
		long end = System.currentTimeMillis() + ms, last = System.currentTimeMillis();
		do {
			// the main thread's clock keeps up with the real one, so delayed messages and animations run
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				screens.add(Robolectric.buildActivity(classOf(next.getComponent().getClassName()), next).setup());
				continue;
			}
			for (ActivityController<?> s : screens) {
				// Robolectric's finish() of a page embedded in a home only marks it; a device tells the home
				Activity page = s.get() instanceof ActivityGroup ? ((ActivityGroup) s.get()).getLocalActivityManager().getCurrentActivity() : null;
				if (page != null && page.isFinishing() && !page.isDestroyed())
					s.get().finishFromChild(page);
			}
			for (int i = screens.size() - 1; i >= 0; i--) {
				if (screens.get(i).get().isFinishing())
					screens.remove(i).pause().stop().destroy();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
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
		View v = id == 0 ? null : root.findViewById(id);
		return v != null && v.isShown() ? v : findText(root, idOrText);
	}

	private static View findText(View v, String text) {
		if (!v.isShown())
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Clicks a view of the top screen: a list row by its item click, anything else by its own. */
	public void click(String idOrText) {
		View v = find(idOrText);
		if (v == null)
			throw new IllegalStateException("no view " + idOrText);
		for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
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
	public void menu(String idOrText, String item) {
		find(idOrText).performLongClick();
		idle(100);
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.equals(String.valueOf(items.getItemAtPosition(i))))
				items.performItemClick(null, i, i);
		}
	}

	public void type(String id, String text) {
		((TextView) find(id)).setText(text);
	}

	public void back() {
		top().onBackPressed();
	}

	/** The top screen's window as a picture. */
	public Bitmap draw() {
		View root = top().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}
}
