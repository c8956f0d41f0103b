package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pops a tab's stack to its root page on com.wiyun.game.CLEAR_STACK (sent after a login or an
 * account switch).
 */
class ClearStackReceiver extends BroadcastReceiver {
	private final ActivityStack owner;

	ClearStackReceiver(ActivityStack owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.popToRoot();
	}
}
