/*
 * Settings screen for the signed-in user's sharing options. Two check boxes mirror the current
 * user's share-location and share-status flags, and each toggle is written straight to that user
 * object and marks the screen as changed. The button reports completion to WiGame, uploads both
 * flags through ChallengeApi only if something changed, and closes. Creation and destruction are
 * reported to WiGame as a pair.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.wiyun.game.model.User;

public class GetMostOut extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set by onCheckedChanged on any toggle; onClick reads it to decide whether to upload.
     */
    private boolean enteredFromGame;

    private void enterScreen() {
        WiGame.onActivityCreated();
    }

    private void bindViews() {
        Button b = (Button) findViewById(R.id.wy_button);
        b.setOnClickListener(this);

        User user = WiGame.getCurrentUser();

        CheckBox cb = (CheckBox) findViewById(R.id.wy_checkbox);
        cb.setChecked(user.isShareLocation());
        // The listener is attached after setChecked, so showing the stored value does not fire
        // onCheckedChanged and mark the screen as changed.
        cb.setOnCheckedChangeListener(this);

        cb = (CheckBox) findViewById(R.id.wy_checkbox2);
        cb.setChecked(user.isShareStatus());
        cb.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        User user = WiGame.getCurrentUser();

        int id = buttonView.getId();
        if (id == R.id.wy_checkbox) {
            user.setShareLocation(isChecked);
        } else if (id == R.id.wy_checkbox2) {
            user.setShareStatus(isChecked);
        }
        // Set even if a box is toggled back to its first value, so on then off still triggers an
        // upload.
        enteredFromGame = true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wy_button) {
            WiGame.onGetMostOutDone();

            // only upload the settings if a checkbox was changed
            if (enteredFromGame) {
                User user = WiGame.getCurrentUser();
                ChallengeApi.updateSettings(user.isShareLocation(), user.isShareStatus());
            }

            finish();
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(WiGame.screenOrientation);
        if (WiGame.fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_get_most_out);

        enterScreen();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        WiGame.onActivityDestroyed();
        super.onDestroy();
    }
}
