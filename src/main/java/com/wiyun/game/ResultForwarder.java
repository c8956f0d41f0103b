package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;

/**
 * A page that asks its host to start an activity for a result; the host hands the result back here.
 */
interface ResultForwarder {
	Activity getActivity();

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
