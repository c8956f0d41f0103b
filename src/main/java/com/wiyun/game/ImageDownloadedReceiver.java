package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.wiyun.game.model.ImageSet;

import java.util.Map;

/**
 * When ImageLoader broadcasts that an image has downloaded: SendChallenge redraws its rows;
 * FullImageGallery puts each panel's big screenshot in place and hides its loading panel.
 */
class ImageDownloadedReceiver extends BroadcastReceiver {
	private SendChallenge sendChallenge;
	private FullImageGallery gallery;

	ImageDownloadedReceiver(SendChallenge owner) {
		sendChallenge = owner;
	}

	ImageDownloadedReceiver(FullImageGallery owner) {
		gallery = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (sendChallenge != null) {
			sendChallenge.refreshList();
			return;
		}
		for (Map.Entry<String, View> e : gallery.panels.entrySet()) {
			View panel = e.getValue();
			Bitmap bitmap = ImageLoader.loadBitmap(gallery, gallery.bitmaps, false, "bscr_", e.getKey(),
					((ImageSet) panel.getTag()).getBigUrl());
			if (bitmap != null) {
				((ImageView) panel.findViewById(R.id.wy_image)).setImageBitmap(bitmap);
				panel.findViewById(R.id.wy_panel).setVisibility(View.GONE);
			}
		}
	}
}
