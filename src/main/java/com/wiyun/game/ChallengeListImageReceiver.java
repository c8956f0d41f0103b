package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws ChallengeList's rows when ImageLoader broadcasts that an image has downloaded.
 */
class ChallengeListImageReceiver extends BroadcastReceiver {
	private final ChallengeList owner;

	ChallengeListImageReceiver(ChallengeList owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.refreshAdapter();
	}
}
