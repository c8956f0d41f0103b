/*
 * Stand-in for the MobclickAgent analytics service, which cannot be had here.
 * It keeps the four static calls the game makes; nothing is sent anywhere.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	public static void update(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}
}
