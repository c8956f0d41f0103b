package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * ScoreList's receiver: a downloaded image redraws the rows; while the list waits for a login to
 * end (mode 3), LOGGED_IN shows the server's scores and LOGIN_FAILED the scores kept on the device.
 */
class ScoreReceiver extends BroadcastReceiver {
	private final ScoreList owner;

	ScoreReceiver(ScoreList owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(intent.getAction())) {
			owner.notifyListChanged();
		} else if (owner.getMode() == 3) {
			boolean online = "com.wiyun.game.LOGGED_IN".equals(intent.getAction());
			owner.setMode(online ? 2 : 1);
			owner.tabBar.setVisibility(online ? View.VISIBLE : View.GONE);
			owner.reloadScores();
		}
	}
}
