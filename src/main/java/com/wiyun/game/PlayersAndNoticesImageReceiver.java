package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws the rows of a WhoIsPlaying or a NoticeList when ImageLoader broadcasts that an image has
 * downloaded.
 */
class PlayersAndNoticesImageReceiver extends BroadcastReceiver {
	private WhoIsPlaying players;
	private NoticeList notices;

	PlayersAndNoticesImageReceiver(WhoIsPlaying owner) {
		players = owner;
	}

	PlayersAndNoticesImageReceiver(NoticeList owner) {
		notices = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (players != null) {
			players.refreshAdapter();
		} else {
			notices.refreshList();
		}
	}
}
