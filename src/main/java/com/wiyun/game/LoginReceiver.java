package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * HomeV3's receiver: LOGGED_IN opens the two social tabs, LOGIN_FAILED shows the offline label,
 * PLAY_CHALLENGE and EXIT close the home, CLEAR_STACK pops the current tab to its root page.
 */
class LoginReceiver extends BroadcastReceiver {
	private final HomeV3 owner;

	LoginReceiver(HomeV3 owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.wiyun.game.LOGGED_IN".equals(action)) {
			owner.progressBar.setVisibility(View.GONE);
			owner.statusText.setVisibility(View.GONE);
			owner.myWiYunTabButton.setEnabled(true);
			owner.wiYunTabButton.setEnabled(true);
			if (HomeV3.titleSwitcher != null) {
				HomeV3.titleSwitcher.refresh();
			}
		} else if ("com.wiyun.game.LOGIN_FAILED".equals(action)) {
			owner.progressBar.setVisibility(View.GONE);
			owner.statusText.setVisibility(View.VISIBLE);
			owner.statusText.setText(R.string.wy_label_offline);
		} else if ("com.wiyun.game.CLEAR_STACK".equals(action)) {
			owner.popToRoot();
		} else {
			owner.finish();
		}
	}
}
