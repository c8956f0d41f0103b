package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws AchievementAccomplishers's rows when ImageLoader broadcasts that an image has downloaded.
 */
class AccomplishersImageReceiver extends BroadcastReceiver {
	private final AchievementAccomplishers owner;

	AccomplishersImageReceiver(AchievementAccomplishers owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.refreshList();
	}
}
