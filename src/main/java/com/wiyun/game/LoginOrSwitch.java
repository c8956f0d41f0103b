/*
 * Hosts the Login screen as the only tab of a TabActivity, forwarding selected extras from its own
 * intent, and adds a button that opens UseAnotherAccount. It registers with ImageLoader as a
 * switch-state listener, whose callbacks enable or disable that button, and unregisters in
 * onDestroy.
 */
package com.wiyun.game;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;

/**
 * Hosts the login tab and a button to switch to another account.
 */
public class LoginOrSwitch extends TabActivity implements View.OnClickListener, ImageLoader.SwitchStateListener {

    /**
     * Assigned in setupTabs, then enabled and disabled only through the SwitchStateListener
     * callbacks.
     */
    private Button switchButton;

    private void setupWindow() {
        ImageLoader.addSwitchStateListener(this);
    }

    private void setupTabs() {
        Intent intent = new Intent(this, Login.class);
        Intent readme = getIntent();
        Bundle b = readme.getExtras();
        // Only the user-related extras that are present are forwarded, and missing keys leave
        // Login on its own defaults; "embedded" is not copied, so Login runs with embedded false.
        if (b.containsKey("new_user")) {
            intent.putExtra("new_user", b.getBoolean("new_user"));
        }
        if (b.containsKey("username")) {
            intent.putExtra("username", b.getString("username"));
        }
        if (b.containsKey("user_id")) {
            intent.putExtra("user_id", b.getString("user_id"));
        }
        if (b.containsKey("points")) {
            intent.putExtra("points", b.getInt("points"));
        }
        if (b.containsKey("avatar_url")) {
            intent.putExtra("avatar_url", b.getString("avatar_url"));
        }

        switchButton = (Button)findViewById(R.id.wy_button);
        switchButton.setOnClickListener(this);

        TabHost tab = getTabHost();
        // The tab has a blank indicator and runs Login as its content.
        tab.addTab(tab.newTabSpec("login").setIndicator("").setContent(intent));
    }

    @Override
    public void enableSwitch() {
        switchButton.setEnabled(true);
    }

    @Override
    public void disableSwitch() {
        switchButton.setEnabled(false);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.wy_button) {
            Intent intent = new Intent(this, UseAnotherAccount.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(WiGame.screenOrientation);
        if (WiGame.fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Must precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_login_or_switch);

        setupWindow();

        setupTabs();
    }

    @Override
    protected void onDestroy() {
        ImageLoader.removeSwitchStateListener(this);
        super.onDestroy();
    }
}
