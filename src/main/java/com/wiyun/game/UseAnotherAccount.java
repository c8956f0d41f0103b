/*
 * Android screen where a player signs in with a different account, using an email or mobile number
 * plus a password, or chooses to create a new one. onCreate sets up the window and layout, reads
 * the "embedded" extra, registers the activity on the EventBus and wires the two buttons. A login
 * click checks the input, shows a loading overlay and calls ChallengeApi.login with a hashed
 * password. handle reacts to responses with request code 6 by showing the error or passing the
 * user's details on to Login (embedded) or LoginOrSwitch. onDestroy hides the overlay and
 * unregisters from the bus.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.User;
import com.wiyun.game.util.TextCodec;

public class UseAnotherAccount extends Activity implements View.OnClickListener, EventListener {
    private FrameLayout contentView;
    private EditText emailField;
    private EditText mobileField;
    private EditText passwordField;

    /**
     * Chooses how to navigate: true pushes pages through WiGame.activityHost, false starts a
     * separate activity. It is false when the extra is absent.
     */
    private boolean embedded;

    private void readExtrasAndRegister() {
        embedded = getIntent().getBooleanExtra("embedded", false);

        // This is paired with removeHandler in onDestroy, so the bus stops calling into this
        // activity once it is destroyed.
        EventBus.getInstance().addHandler(this);
    }

    private void bindViews() {
        // The window's root frame hosts the loading overlay shown and hidden through ImageLoader.
        contentView = (FrameLayout)findViewById(android.R.id.content);

        emailField = (EditText)findViewById(R.id.wy_edit);
        mobileField = (EditText)findViewById(R.id.wy_edit2);
        passwordField = (EditText)findViewById(R.id.wy_edit3);

        Button btn = (Button)findViewById(R.id.wy_button);
        btn.setOnClickListener(this);

        btn = (Button)findViewById(R.id.wy_button2);
        btn.setOnClickListener(this);
    }

    @Override
    public void handle(final ApiResponse response) {
        // Only request code 6 is acted on; every other response is ignored.
        switch (response.requestCode) {
            case 6:
                if (response.failed) {
                    // runOnUiThread runs the block at once if already on the UI thread, and
                    // otherwise posts it there, so the overlay and toast are touched only from the
                    // main thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ImageLoader.hideLoading(contentView);

                            // On failure the response data is read as the message to show.
                            Toast.makeText(UseAnotherAccount.this, (String)response.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // On success the data is the signed-in User, whose fields are copied into the
                    // extras.
                    final User user = (User)response.data;
                    if (embedded) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Intent extra = new Intent();
                                extra.putExtra("new_user", false);
                                extra.putExtra("user_id", user.getUserId());
                                extra.putExtra("username", user.getUsername());
                                extra.putExtra("points", user.getPoint());
                                extra.putExtra("avatar_url", user.getAvatarUrl());
                                extra.putExtra("embedded", embedded);
                                // This page is popped before Login is pushed, so Login replaces it
                                // rather than stacking on top of it.
                                WiGame.activityHost.popOne();
                                WiGame.activityHost.startPage(Login.class, extra);

                                ImageLoader.hideLoading(contentView);
                            }
                        });
                    } else {
                        Intent intent = new Intent(this, LoginOrSwitch.class);
                        intent.putExtra("new_user", false);
                        intent.putExtra("user_id", user.getUserId());
                        intent.putExtra("username", user.getUsername());
                        intent.putExtra("points", user.getPoint());
                        intent.putExtra("avatar_url", user.getAvatarUrl());
                        intent.putExtra("embedded", embedded);
                        // If LoginOrSwitch is already in the task, CLEAR_TOP drops the activities
                        // above it and reuses it; finish() then closes this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }
                break;
        }
    }

    public void onClick(View view) {
        final int id = view.getId();

        if (id == R.id.wy_button) {
            final String email = emailField.getText().toString().trim();
            final String mobile = mobileField.getText().toString().trim();
            final String password = passwordField.getText().toString().trim();

            // The checks run in order: at least one identifier, then the email format (only if an
            // email was typed), then the password. For example, a blank email, mobile "555" and
            // password "x" reach the login call.
            if (TextUtils.isEmpty(email) && TextUtils.isEmpty(mobile)) {
                Toast.makeText(this, R.string.wy_toast_please_provide_at_least_one, Toast.LENGTH_SHORT).show();
            } else if (!TextUtils.isEmpty(email) && !ImageLoader.isValidEmail((CharSequence)email)) {
                Toast.makeText(this, R.string.wy_toast_email_is_invalid, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, R.string.wy_toast_password_cannot_be_empty, Toast.LENGTH_SHORT).show();
            } else {
                ImageLoader.showLoading(contentView);

                // The trimmed password is digested and then encoded, and only that result is
                // passed on; the plain text is not.
                String pwd = TextCodec.encode(ImageLoader.digest(password));
                // A field left blank is passed as an empty string, not null.
                ChallengeApi.login(email, mobile, pwd);
            }
        } else if (id == R.id.wy_button2) {
            if (embedded) {
                Intent extra = new Intent();
                // Marks the new-account path; no user details are attached.
                extra.putExtra("new_user", true);
                extra.putExtra("embedded", embedded);
                WiGame.activityHost.popOne();
                WiGame.activityHost.startPage(Login.class, extra);
            } else {
                Intent intent = new Intent(this, LoginOrSwitch.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("new_user", true);
                intent.putExtra("embedded", embedded);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Returning false keeps the search key from opening a search UI over this screen.
     */
    public boolean onSearchRequested() {
        return false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(WiGame.screenOrientation);
        if (WiGame.fullScreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_use_another_account);

        readExtrasAndRegister();

        bindViews();
    }

    protected void onDestroy() {
        // Clears an overlay left up by a login request that has not yet been answered.
        ImageLoader.hideLoading(contentView);

        EventBus.getInstance().removeHandler(this);

        super.onDestroy();
    }
}
