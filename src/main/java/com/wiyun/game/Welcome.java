/*
 * Entry screen that starts the SDK session and, on request, loads the accounts bound to this
 * device to pick the next screen. Clicking wy_button2 shows a loading overlay and calls
 * ChallengeApi.getBoundUsers. handle then opens LoginOrSwitch or SwitchAccount and closes this
 * screen. WiGame.onWelcomeCreate and onWelcomeDestroy bracket the activity's lifetime.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.User;

import java.util.ArrayList;

public class Welcome extends Activity implements View.OnClickListener, EventListener {
    private FrameLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation and fullscreen come from WiGame settings and are applied before the content
        // view is set.
        setRequestedOrientation(WiGame.screenOrientation);
        if (WiGame.fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_welcome);
        initSdk();
        initViews();
    }

    private void initSdk() {
        WiGame.onActivityCreated();
        // Registered until onDestroy removes it; responses may arrive off the UI thread, so UI
        // work below goes through runOnUiThread.
        EventBus.getInstance().addHandler(this);
    }

    private void initViews() {
        rootView = (FrameLayout) findViewById(android.R.id.content);
        Button button = (Button) findViewById(R.id.wy_button);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.wy_button2);
        button.setOnClickListener(this);
    }

    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
            // bound users of this device loaded
            case 4: {
                // Marks the response as not to propagate, since this screen consumes it.
                response.propagate = false;

                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Welcome.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    return;
                }

                // A String result is a suggested name for a new account; otherwise the data is a
                // list of bound users.
                if (response.data instanceof String) {
                    Intent intent = new Intent(this, LoginOrSwitch.class);
                    intent.putExtra("new_user", true);
                    intent.putExtra("username", (String) response.data);
                    startActivity(intent);
                } else {
                    ArrayList<User> users = (ArrayList<User>) response.data;
                    // Several bound accounts lead to the account picker; exactly one goes straight
                    // to login. The list must not be empty, because get(0) would throw.
                    if (users.size() > 1) {
                        Intent intent = new Intent(this, SwitchAccount.class);
                        intent.putParcelableArrayListExtra("bound_users", users);
                        startActivity(intent);
                    } else {
                        User data = users.get(0);
                        Intent intent = new Intent(this, LoginOrSwitch.class);
                        intent.putExtra("new_user", false);
                        intent.putExtra("username", data.getUsername());
                        intent.putExtra("user_id", data.getUserId());
                        intent.putExtra("points", data.getPoint());
                        intent.putExtra("avatar_url", data.getAvatarUrl());
                        startActivity(intent);
                    }
                }

                // Closes this screen after the next one is started, on both the String and list
                // paths.
                finish();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wy_button2:
                // The overlay stays until onDestroy hides it; on success handle finishes the
                // activity.
                ImageLoader.showLoading(rootView);
                ChallengeApi.getBoundUsers();
                break;
            case R.id.wy_button:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before WiGame is told the screen is gone, so no late response reaches a
        // destroyed activity.
        EventBus.getInstance().removeHandler(this);
        ImageLoader.hideLoading(rootView);
        WiGame.onActivityDestroyed();
        super.onDestroy();
    }
}
