package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws AchievementList's rows when ImageLoader broadcasts that an image has downloaded.
 */
class ImageDownloadReceiver6 extends BroadcastReceiver {
	private final AchievementList owner;

	ImageDownloadReceiver6(AchievementList owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.refreshList();
	}
}
