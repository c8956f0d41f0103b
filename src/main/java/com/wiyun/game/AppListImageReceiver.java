package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws UserAppList's rows when ImageLoader broadcasts that an image has downloaded.
 */
class AppListImageReceiver extends BroadcastReceiver {
	private final UserAppList owner;

	AppListImageReceiver(UserAppList owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.refreshAdapter();
	}
}
