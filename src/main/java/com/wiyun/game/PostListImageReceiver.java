package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws PostList's rows when ImageLoader broadcasts that an image has downloaded.
 */
class PostListImageReceiver extends BroadcastReceiver {
	private final PostList owner;

	PostListImageReceiver(PostList owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.refreshAdapter();
	}
}
