package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * When ImageLoader broadcasts that an image has downloaded, AppDetail shows its app icon, market
 * link icons and screenshots again, once the app's info has arrived.
 */
class AppDetailImageReceiver extends BroadcastReceiver {
	private final AppDetail owner;

	AppDetailImageReceiver(AppDetail owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (owner.appInfo != null) {
			owner.loadAppIcon();
			owner.populateLinks();
			((BaseAdapter) owner.gallery.getAdapter()).notifyDataSetChanged();
		}
	}
}
