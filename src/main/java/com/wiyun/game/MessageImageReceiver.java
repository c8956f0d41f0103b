package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws MessageList's rows when ImageLoader broadcasts that an image has downloaded.
 */
class MessageImageReceiver extends BroadcastReceiver {
	private final MessageList owner;

	MessageImageReceiver(MessageList owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.refreshList();
	}
}
