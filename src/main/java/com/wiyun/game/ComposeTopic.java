/*
 * Collects a title, a body and one of four topic types, posts them through ChallengeApi.postTopic
 * and reacts to the response delivered on the EventBus. The four type buttons act as a
 * single-choice group. onClick keeps their selected state and the topicType string in step,
 * starting with the question button selected and "question" set. Subscription to the bus happens
 * in readExtras and is undone in onDestroy, and response handling posts its UI work through
 * runOnUiThread.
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
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;

/**
 * Lets the user post a new topic.
 *
 */
public class ComposeTopic extends Activity implements View.OnClickListener, EventListener {
    private String appId;
    private FrameLayout contentView;
    /**
     * Type string sent with the post; it is only ever set to "question", "problem", "idea" or
     * "praise", matching whichever type button is selected.
     */
    private String topicType;
    private EditText contentEdit;
    private EditText titleEdit;
    private Button questionButton;
    private Button problemButton;
    private Button ideaButton;
    private Button praiseButton;

    private void readExtras() {
        Intent extras = getIntent();
        appId = extras.getStringExtra("app_id");
        // This default matches the question button being marked selected in initViews.
        topicType = "question";
        EventBus.getInstance().addHandler(this);
    }

    private void initViews() {
        contentView = (FrameLayout) findViewById(android.R.id.content);
        titleEdit = (EditText) findViewById(R.id.wy_edit);
        contentEdit = (EditText) findViewById(R.id.wy_edit2);

        questionButton = (Button) findViewById(R.id.wy_button);
        questionButton.setOnClickListener(this);
        // Starts selected so the buttons agree with the default topicType.
        questionButton.setSelected(true);
        problemButton = (Button) findViewById(R.id.wy_button2);
        problemButton.setOnClickListener(this);
        ideaButton = (Button) findViewById(R.id.wy_button3);
        ideaButton.setOnClickListener(this);
        praiseButton = (Button) findViewById(R.id.wy_button4);
        praiseButton.setOnClickListener(this);
        Button postButton = (Button) findViewById(R.id.wy_button5);
        postButton.setOnClickListener(this);
        Button cancelButton = (Button) findViewById(R.id.wy_button6);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        case 55: // topic posted
            // A failure keeps the screen open and shows the message carried in response.data.
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ImageLoader.hideLoading(contentView);

                        Toast.makeText(ComposeTopic.this, (String) response.data, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // The success path does not hide the overlay here; onDestroy hides it once finish
                // tears the activity down.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ComposeTopic.this, R.string.wy_toast_post_topic_successful, Toast.LENGTH_SHORT)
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

        if (id == R.id.wy_button5) {
            // Only the body is required; the title is trimmed and sent even when it is empty.
            String content = contentEdit.getText().toString().trim();

            if (TextUtils.isEmpty(content)) {
                Toast.makeText(ComposeTopic.this, R.string.wy_toast_content_cannot_be_empty, Toast.LENGTH_SHORT)
                        .show();
            } else {
                // The overlay stays until a failure response hides it or the activity is
                // destroyed.
                ImageLoader.showLoading(contentView);

                String title = titleEdit.getText().toString().trim();
                ChallengeApi.postTopic(appId, title, content, topicType);
            }
        } else if (id == R.id.wy_button6) {
            finish();
        } else if (id == R.id.wy_button || id == R.id.wy_button2 || id == R.id.wy_button3 || id == R.id.wy_button4) {
            // Tapping the type that is already selected does nothing. Otherwise all four are
            // cleared and only the tapped one is selected, so exactly one stays selected. The
            // chain below then reads the new selection; for example, tapping the idea button sets
            // topicType to "idea".
            if (!v.isSelected()) {
                questionButton.setSelected(false);
                problemButton.setSelected(false);
                ideaButton.setSelected(false);
                praiseButton.setSelected(false);
                v.setSelected(true);

                if (questionButton.isSelected()) {
                    topicType = "question";
                } else if (problemButton.isSelected()) {
                    topicType = "problem";
                } else if (ideaButton.isSelected()) {
                    topicType = "idea";
                } else if (praiseButton.isSelected()) {
                    topicType = "praise";
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_compose_topic);

        readExtras();

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Hides the overlay left from a pending or successful post, then unsubscribes from the
        // bus.
        ImageLoader.hideLoading(contentView);

        EventBus.getInstance().removeHandler(this);

        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
