package com.wiyun.game;

import android.os.Bundle;
import android.view.ViewGroup;

/**
 * The app tab of the legacy Home: a stack of pages whose root is Dashboard.
 */
public class AppTab extends ActivityStack {
	static ActivityStack stack;

	@Override
	protected ViewGroup createContainer() {
		return (ViewGroup) findViewById(R.id.wy_container);
	}

	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		stack = this;
		setContentView(R.layout.wy_activity_apptab);
		if (inState == null) {
			startPage(Dashboard.class, null);
		}
	}

	@Override
	protected void onDestroy() {
		if (stack == this) {
			stack = null;
		}
		super.onDestroy();
	}
}
