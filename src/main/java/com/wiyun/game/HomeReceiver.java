package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * The legacy Home's receiver: LOGGED_IN opens the two social tabs, LOGIN_FAILED shows the status
 * text that retries the login when tapped, PLAY_CHALLENGE and EXIT close the home.
 */
class HomeReceiver extends BroadcastReceiver {
	private final Home owner;

	HomeReceiver(Home owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.wiyun.game.LOGGED_IN".equals(action)) {
			owner.progressBar.setVisibility(View.GONE);
			owner.statusText.setVisibility(View.GONE);
			owner.tabButton2.setEnabled(true);
			owner.tabButton3.setEnabled(true);
			if (Home.loginSwitcherController != null) {
				Home.loginSwitcherController.refresh();
			}
		} else if ("com.wiyun.game.LOGIN_FAILED".equals(action)) {
			owner.progressBar.setVisibility(View.GONE);
			owner.statusText.setVisibility(View.VISIBLE);
			owner.statusText.setText(R.string.wy_label_offline);
		} else {
			owner.finish();
		}
	}
}
