package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws SwitchAccount's rows when ImageLoader broadcasts that an image has downloaded.
 */
class SwitchAccountImageReceiver extends BroadcastReceiver {
	private final SwitchAccount owner;

	SwitchAccountImageReceiver(SwitchAccount owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.refreshList();
	}
}
