package com.wiyun.game;

import android.os.Handler;
import android.os.Message;

/**
 * FullImageGallery's screen indicator: message 1 (3 s after the last swipe) fades it out, message
 * 2 (a touch while it is faded out) fades it back in; the fade-in's end sets ready again.
 */
class FullImageGalleryHandler extends Handler {
	private final FullImageGallery owner;

	FullImageGalleryHandler(FullImageGallery owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1 && owner.fadeOutAnimation != null) {
			owner.ready = false;
			owner.indicator.startAnimation(owner.fadeOutAnimation);
		} else if (msg.what == 2 && owner.fadeInAnimation != null) {
			owner.indicator.startAnimation(owner.fadeInAnimation);
		}
	}
}
