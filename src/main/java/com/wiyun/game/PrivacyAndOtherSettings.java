/*
 * Lets the current user switch location sharing and status sharing, and sends the change to the
 * server. initControls sets the two checkboxes from WiGame.currentUser and registers this activity
 * with EventBus. Each toggle keeps its value here and marks the settings changed. The button sends
 * the values through ChallengeApi only if something changed, and handle writes them to that user
 * object and closes the activity on success or shows the error on failure.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.User;

/**
 * The privacy and other settings.
 */
public class PrivacyAndOtherSettings extends Activity implements View.OnClickListener,
                                                  CompoundButton.OnCheckedChangeListener,
                                                  EventListener {
    /**
     * Set on the first checkbox toggle; it gates the server update, so pressing the button with
     * nothing changed does nothing.
     */
    private boolean settingsChanged;
    /**
     * The checkboxes' values; the user object takes them only once the server has.
     */
    private boolean shareLocation, shareStatus;
    private FrameLayout contentFrame;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_privacy_and_other_settings);

        initControls();

        initContainer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        ImageLoader.hideLoading(contentFrame);

        EventBus.getInstance().removeHandler(this);

        super.onDestroy();
    }

    private void initControls() {
        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);

        User user = WiGame.getCurrentUser();
        CheckBox cb = (CheckBox) findViewById(R.id.wy_checkbox);
        // The saved value is set before the listener is attached, so this first setChecked does
        // not mark the settings changed.
        shareLocation = user.isShareLocation();
        cb.setChecked(shareLocation);
        cb.setOnCheckedChangeListener(this);
        cb = (CheckBox) findViewById(R.id.wy_checkbox2);
        shareStatus = user.isShareStatus();
        cb.setChecked(shareStatus);
        cb.setOnCheckedChangeListener(this);

        // Registered here and removed in onDestroy; the update response comes back through handle.
        EventBus.getInstance().addHandler(this);
    }

    private void initContainer() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        case 16: // update settings
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the activity stays open with the overlay hidden, so the user
                        // can try again.
                        ImageLoader.hideLoading(contentFrame);
                        Toast.makeText(PrivacyAndOtherSettings.this,
                                       (String) response.data, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WiGame.getCurrentUser().setShareLocation(shareLocation);
                        WiGame.getCurrentUser().setShareStatus(shareStatus);
                        Toast.makeText(PrivacyAndOtherSettings.this,
                                       R.string.wy_toast_user_settings_updated, Toast.LENGTH_SHORT).show();
                        // On success the activity closes; the overlay is hidden in onDestroy.
                        finish();
                    }
                });
            }
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.wy_checkbox:
            // The toggle leaves the user object as it is until the server takes the update.
            shareLocation = isChecked;
            break;
        case R.id.wy_checkbox2:
            shareStatus = isChecked;
            break;
        }
        settingsChanged = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.wy_button:
            if (settingsChanged) {
                ImageLoader.showLoading(contentFrame);
                // Both flags are sent every time, as the checkboxes show them.
                ChallengeApi.updateSettings(shareLocation, shareStatus);
            }
            break;
        }
    }
}
