package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the account's avatar on the Login screen once ImageLoader has downloaded it.
 */
class LoginImageReceiver extends BroadcastReceiver {
	private final Login owner;

	LoginImageReceiver(Login owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.avatarView.setImageBitmap(ImageLoader.loadBitmap(owner, null, false, "p_", owner.userId, owner.avatarUrl));
	}
}
