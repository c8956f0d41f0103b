/*
 * Shows the find-friends screen and disables the search key. Both buttons share one click
 * listener, but only wy_button2 acts, opening SearchUser. Other ids fall to default.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class FindFriends extends Activity implements View.OnClickListener {
	private void initState() {
	}
	
	private void bindClickListeners() {
		// Both buttons must exist in the layout, or the cast result is null.
		Button btn = (Button) findViewById(R.id.wy_button);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.wy_button2);
		btn.setOnClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.wy_activity_find_friends);
		
		initState();
		bindClickListeners();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wy_button2:
			WiGame.activityHost.startPage(SearchUser.class, null);
			break;
		default:
			break;
		}
	}
}
