package com.wiyun.game;

import android.os.Bundle;
import android.view.ViewGroup;

/**
 * The my social tab of the legacy Home: a stack of pages whose root is MyWiYun.
 */
public class MyWiYunTab extends ActivityStack {
	static ActivityStack stack;

	@Override
	protected ViewGroup createContainer() {
		return (ViewGroup) findViewById(R.id.wy_container);
	}

	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		stack = this;
		setContentView(R.layout.wy_activity_mywiyuntab);
		if (inState == null) {
			startPage(MyWiYun.class, null);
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
