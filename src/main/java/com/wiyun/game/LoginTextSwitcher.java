package com.wiyun.game;

import android.text.TextUtils;
import android.widget.TextSwitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rotates lines in the home's title bar every 3 seconds: the name of the app whose pages are
 * shown, then the hints built from my profile's pending counts; with neither, my name.
 */
class LoginTextSwitcher implements Runnable {
	private final TextSwitcher switcher;
	private final List<String> lines = new ArrayList<String>();
	private String[] hints = new String[0];
	private int index;
	private final Runnable refresher = new Runnable() {
		public void run() {
			refresh();
		}
	};

	LoginTextSwitcher(TextSwitcher switcher) {
		this.switcher = switcher;
	}

	/**
	 * May be called from the EventBus thread; the lines are rebuilt on the UI thread.
	 */
	void setHints(String[] hints) {
		this.hints = hints;
		switcher.post(refresher);
	}

	void refresh() {
		lines.clear();
		String app = WiGame.useOldHome ? Home.currentAppName() : HomeV3.peekAppStack();
		if (!TextUtils.isEmpty(app)) {
			lines.add(app);
		}
		lines.addAll(Arrays.asList(hints));
		if (lines.isEmpty()) {
			lines.add(WiGame.getCurrentUser().getUsername());
		}
		index = 0;
		switcher.removeCallbacks(this);
		switcher.setText(lines.get(0));
		if (lines.size() > 1) {
			switcher.postDelayed(this, 3000);
		}
	}

	public void run() {
		index = (index + 1) % lines.size();
		switcher.setText(lines.get(index));
		switcher.postDelayed(this, 3000);
	}

	void release() {
		switcher.removeCallbacks(this);
		switcher.removeCallbacks(refresher);
	}
}
