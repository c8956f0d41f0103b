package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ChallengeDetail's receiver: a downloaded image redraws the rows; the downloaded challenge blob
 * starts the challenge in the game.
 */
class DownloadReceiver extends BroadcastReceiver {
	private final ChallengeDetail owner;

	DownloadReceiver(ChallengeDetail owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.wiyun.game.BLOB_DOWNLOADED".equals(intent.getAction())) {
			WiGame.playChallenge(owner.findMyEntry(), owner.mChallenge.getChallenge(), intent.getByteArrayExtra("blob"));
		} else {
			owner.refreshList();
		}
	}
}
