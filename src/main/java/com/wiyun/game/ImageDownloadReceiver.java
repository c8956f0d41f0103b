package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws the rows of a FriendList or a ChallengeHistoryList when ImageLoader broadcasts that an
 * image has downloaded.
 */
class ImageDownloadReceiver extends BroadcastReceiver {
	private FriendList friendList;
	private ChallengeHistoryList historyList;

	ImageDownloadReceiver(FriendList owner) {
		friendList = owner;
	}

	ImageDownloadReceiver(ChallengeHistoryList owner) {
		historyList = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (friendList != null) {
			friendList.refreshList();
		} else {
			historyList.refreshList();
		}
	}
}
