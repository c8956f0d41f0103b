package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws SearchUser's rows when ImageLoader broadcasts that an image has downloaded.
 */
class UserReceiver extends BroadcastReceiver {
	private final SearchUser owner;

	UserReceiver(SearchUser owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.refreshList();
	}
}
