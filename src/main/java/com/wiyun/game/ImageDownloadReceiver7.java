package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws SwitchAccount's rows when ImageLoader broadcasts that an image has downloaded.
 */
class ImageDownloadReceiver7 extends BroadcastReceiver {
	private final SwitchAccount owner;

	ImageDownloadReceiver7(SwitchAccount owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.refreshList();
	}
}
