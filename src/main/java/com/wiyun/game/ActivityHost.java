package com.wiyun.game;

import android.content.Context;
import android.content.Intent;

/**
 * Whatever shows the social pages: HomeV3, a tab stack of the legacy Home, or SendChallenge.
 * WiGame.activityHost holds the current one; screens open and close pages through it.
 */
interface ActivityHost {
	void startPage(Class<?> activityClass, Intent extras);

	void startPageForResult(ResultForwarder requester, Intent intent, int requestCode);

	void popOne();

	void popToRoot();

	Context getContext();
}
