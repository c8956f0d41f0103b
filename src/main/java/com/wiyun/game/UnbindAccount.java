/*
 * Shows the current user's name and, when the button is pressed, asks the server to unbind the
 * current user id. The reply arrives through the EventBus in handle as request code 3 and shows
 * either the server message or a removed notice, closing the screen in both cases. The loading
 * overlay shown on click is not hidden there; onDestroy removes it together with the event
 * registration.
 */
package com.wiyun.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;

public class UnbindAccount extends Activity implements View.OnClickListener, EventListener {
    private FrameLayout rootView;
    private TextView accountText;

    /**
     * Registers as a handler only; this screen receives no filter calls.
     */
    private void initData() {
        EventBus.getInstance().addHandler(this);
    }

    private void initViews() {
        rootView = (FrameLayout) findViewById(android.R.id.content);
        accountText = (TextView) findViewById(R.id.wy_text);
        // The current user is read once at creation; the text is not updated afterwards.
        accountText.setText(String.format(getString(R.string.wy_label_current_account_is_x), WiGame.getCurrentUser().getUsername()));

        final Button removeBtn = (Button) findViewById(R.id.wy_button);
        removeBtn.setOnClickListener(this);
    }

    /**
     * Success and failure both finish the activity after their toast, so the user never returns to
     * this screen after a reply.
     */
    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        case 3:
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(UnbindAccount.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(UnbindAccount.this, R.string.wy_toast_account_is_removed, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
            break;
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.wy_button:
            ImageLoader.showLoading(rootView);
            ChallengeApi.unbindUser(WiGame.getCurrentUserId());
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_unbind_account);

        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        ImageLoader.hideLoading(rootView);
        EventBus.getInstance().removeHandler(this);

        super.onDestroy();
    }
}
