package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the user's portrait on UserDashboard once ImageLoader has downloaded it.
 */
class PortraitDownloadReceiver extends BroadcastReceiver {
	private final UserDashboard owner;

	PortraitDownloadReceiver(UserDashboard owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.portrait.setImageBitmap(ImageLoader.loadBitmap(owner, null, false, "p_", owner.user.getUserId(),
				owner.user.getAvatarUrl()));
	}
}
