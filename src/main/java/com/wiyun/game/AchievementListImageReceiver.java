package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws AchievementList's rows when ImageLoader broadcasts that an image has downloaded.
 */
class AchievementListImageReceiver extends BroadcastReceiver {
	private final AchievementList owner;

	AchievementListImageReceiver(AchievementList owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.refreshList();
	}
}
