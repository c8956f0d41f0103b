/*
 * Shows a reply editor prefilled from the launching intent and posts the trimmed text through
 * ChallengeApi.postReply while a loading overlay covers the screen. The result arrives through the
 * shared EventBus. The activity subscribes in readExtras and unsubscribes in onDestroy, so handle
 * only receives responses between those two points. handle does all its UI work through
 * runOnUiThread, so it may be called off the main thread. A successful post closes the screen, and
 * a failure keeps it open with the server message so the user can send again.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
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

/**
 * Lets the user write a reply to a topic.
 *
 */
public class ComposeReply extends Activity implements View.OnClickListener, EventListener {
    /**
     * Game id passed to postReply, read from the "app_id" extra; a missing extra leaves it null.
     */
    private String appId;
    private FrameLayout contentView;
    /**
     * Id of the topic being replied to and sent to postReply; targetTitle is only used to label
     * the header.
     */
    private String targetId;
    private String targetTitle;
    private EditText editText;
    /**
     * Initial editor text from the "content" extra; a missing extra gives null, which setText
     * shows as empty text.
     */
    private String replyContent;

    /**
     * Besides reading the intent, this subscribes to the event bus; the matching removeHandler
     * call is in onDestroy.
     */
    private void readExtras() {
        Intent extras = getIntent();
        appId = extras.getStringExtra("app_id");
        targetId = extras.getStringExtra("id");
        targetTitle = extras.getStringExtra("title");
        replyContent = extras.getStringExtra("content");
        EventBus.getInstance().addHandler(this);
    }

    private void initViews() {
        // The window's content frame is the view the loading overlay is shown on and hidden from.
        contentView = (FrameLayout) findViewById(android.R.id.content);
        editText = (EditText) findViewById(R.id.wy_edit);
        editText.setText(replyContent);
        TextView tv = (TextView) findViewById(R.id.wy_text);
        // The header is the localized reply label, a colon and the topic title, for example the
        // label followed by ": Match rules".
        tv.setText(ComposeReply.this.getString(R.string.wy_label_reply) + ": " + targetTitle);
        Button replyButton = (Button) findViewById(R.id.wy_button);
        replyButton.setOnClickListener(this);
        Button cancelButton = (Button) findViewById(R.id.wy_button2);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void handle(final ApiResponse response) {
        // Only request code 57 is acted on; responses to any other request pass through without
        // effect.
        switch (response.requestCode) {
        case 57: // reply posted
            // On failure response.data is cast to String and shown as the toast, and the editor
            // keeps its text for a retry.
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ImageLoader.hideLoading(contentView);

                        Toast.makeText(ComposeReply.this, (String) response.data, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ImageLoader.hideLoading(contentView);

                        Toast.makeText(ComposeReply.this, R.string.wy_toast_reply_successful, Toast.LENGTH_SHORT)
                        .show();
                        finish();
                    }
                });
            }
            break;
        }
    }

    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.wy_button) {
            // Trimming makes whitespace-only input count as empty, and the trimmed text is what
            // gets posted.
            String content = editText.getText().toString().trim();

            if (TextUtils.isEmpty(content)) {
                Toast.makeText(ComposeReply.this, R.string.wy_toast_content_cannot_be_empty, Toast.LENGTH_SHORT)
                        .show();
            } else {
                // The overlay stays up until handle receives the response for request 57 or the
                // activity is destroyed.
                ImageLoader.showLoading(contentView);

                ChallengeApi.postReply(appId, targetId, content);
            }
        } else if (id == R.id.wy_button2) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_compose_reply);

        readExtras();

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Hides an overlay left up by a pending post, for example when the user leaves before the
        // response, then unsubscribes so later responses no longer reach this activity.
        ImageLoader.hideLoading(contentView);

        EventBus.getInstance().removeHandler(this);

        super.onDestroy();
    }

    /**
     * Returning false suppresses the search UI on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
