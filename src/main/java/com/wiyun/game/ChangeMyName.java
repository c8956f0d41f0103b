/*
 * Lets the player rename themselves. onClick validates the trimmed input and sends it with
 * ChallengeApi.updateMyName, and handle receives the code 18 reply from the EventBus. On success
 * the current user's cached name is updated and the screen closes. On failure the progress
 * indicator is hidden and the server message shown.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.User;

public class ChangeMyName extends Activity implements View.OnClickListener, EventListener {
	private EditText nameInput;
	private TextView nameLabel;
	private FrameLayout contentFrame;

	private void registerListener() {
		EventBus.getInstance().addHandler(this);
	}

	private void initViews() {
		contentFrame = (FrameLayout) findViewById(android.R.id.content);

		nameInput = (EditText) findViewById(R.id.wy_edit);
		nameLabel = (TextView) findViewById(R.id.wy_text);
		// The label and the editable field both start from the current user's name, which onClick
		// compares against.
		nameLabel.setText(WiGame.getCurrentUser().getUsername());
		nameInput.setText(WiGame.getCurrentUser().getUsername());

		Button btn = (Button) findViewById(R.id.wy_button);
		btn.setOnClickListener(this);
	}

	@Override
	public void handle(final ApiResponse response) {
		switch (response.requestCode) {
			case 18:
				// user name changed
				if (response.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageLoader.hideLoading(contentFrame);
							Toast.makeText(ChangeMyName.this, (String) response.data, Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					// The saved name is the one the request sent, whatever the field holds now.
					String newName = response.getExtra("username");
					User myself = WiGame.getCurrentUser();
					myself.setUsername(newName);
					// Toasts and finish go through runOnUiThread, so the reply can be handled
					// whichever thread delivers it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ChangeMyName.this, R.string.wy_toast_new_name_is_set, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.wy_button) {
			String newName = nameInput.getText().toString().trim();
			String oldName = WiGame.getCurrentUser().getUsername();
			// Empty or whitespace-only input and an unchanged name are rejected locally without
			// sending a request. Example: "  Bob " trims to "Bob", which is refused if the current
			// name is "Bob".
			if (TextUtils.isEmpty(newName)) {
				Toast.makeText(this, R.string.wy_toast_new_name_cannot_be_empty, Toast.LENGTH_SHORT).show();
			} else if (newName.equals(oldName)) {
				Toast.makeText(this, R.string.wy_toast_new_name_is_same_as_old, Toast.LENGTH_SHORT).show();
			} else {
				ImageLoader.showLoading(contentFrame);
				ChallengeApi.updateUsername(newName);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wy_activity_change_my_name);
		registerListener();
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Hides any progress indicator left showing and stops bus events from reaching a destroyed
		// activity.
		ImageLoader.hideLoading(contentFrame);
		EventBus.getInstance().removeHandler(this);
		super.onDestroy();
	}


}
