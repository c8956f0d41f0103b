/*
 * Collects a display name and submits the score that WiGame.submitScore put in its intent.
 * onPostCreate fetches the current user only when WiGame.getCurrentUserId() is empty, and that
 * reply decides guestMode. The submit button then creates a user, renames the user or submits
 * directly. The replies in handle lead into ChallengeApi.submitScore. onDestroy closes
 * AchievementDatabase, clears WiGame.pendingScore and undoes setupSession.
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
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.User;

import java.util.List;

/**
 * Activity for submitting scores.
 * 
 * This Activity has no list views.
 */
public class SubmitScore extends Activity implements View.OnClickListener, EventListener {
    private TextView scoreText;
    private WiGame.PendingScore pendingScore;
    private EditText nameEdit;
    /**
     * True when the user fetch replied with a String instead of a user list; it makes onClick
     * create a user with the typed name. Stays false when getMyId was already set.
     */
    private boolean guestMode;
    /**
     * Only code-4 responses are matched against this id; the other codes are handled whichever
     * request produced them.
     */
    private long pendingRequest;
    private FrameLayout contentView;

    /**
     * The database opened here is closed in onDestroy; it must be open when handle saves a score.
     */
    private void setupSession() {
        WiGame.onActivityCreated();
        AchievementDatabase.open(getFilesDir());
        EventBus.getInstance().addHandler(this);
    }

    private void initViews() {
        contentView = (FrameLayout) findViewById(android.R.id.content);
        nameEdit = (EditText) findViewById(R.id.wy_edit);
        scoreText = (TextView) findViewById(R.id.wy_text);
        // Each screen keeps its own score; the battle's game over opens one for gold and one for time.
        pendingScore = (WiGame.PendingScore) getIntent().getSerializableExtra("score");
        scoreText.setText(WiGame.formatScore(pendingScore.score));
        nameEdit.setText(WiGame.getCurrentUser().getUsername());

        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);
    }

    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        case 2:
            if (response.failed) {
                // A 409 failure keeps the screen open with the server's message, so the user can
                // change the name and try again. This break leaves the switch.
                if (response.httpStatus == 409) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SubmitScore.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            ImageLoader.hideLoading(contentView);
                        }
                    });
                    break;
                }
                // Any other failure saves the score in AchievementDatabase, broadcasts
                // SCORE_SUBMITTED and says the score was kept before closing.
                AchievementDatabase.saveScore(pendingScore);
                sendBroadcast(new Intent("com.wiyun.game.SCORE_SUBMITTED"));
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(SubmitScore.this, R.string.wy_toast_score_cached, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                // On success the returned string becomes the current user's id, and the score is
                // then submitted under it.
                WiGame.getCurrentUser().setUserId((String) response.data);
                ChallengeApi.submitScore(pendingScore.leaderboardId, pendingScore.score, pendingScore.blob, pendingScore.latitude, pendingScore.longitude);
            }
            break;
        case 4:
            if (response.requestId == pendingRequest) {
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ImageLoader.hideLoading(contentView);
                        }
                    });
                } else {
                    // A String payload switches to guest mode. Otherwise the first user in the
                    // list becomes the current user, and its name is shown in the edit field.
                    if (response.data instanceof String) {
                        guestMode = true;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ImageLoader.hideLoading(contentView);
                            }
                        });
                    } else {
                        guestMode = false;
                        final User user = ((List<User>) response.data).get(0);
                        WiGame.getCurrentUser().setUserId(user.getUserId());
                        WiGame.getCurrentUser().setUsername(user.getUsername());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                nameEdit.setText(user.getUsername());
                                ImageLoader.hideLoading(contentView);
                            }
                        });
                    }
                }
            }
            break;
        case 13:
            // Marks the response as not to propagate and closes the screen; a failed score is kept.
            response.propagate = false;
            if (response.failed) {
                AchievementDatabase.saveScore(pendingScore);
            } else {
                sendBroadcast(new Intent("com.wiyun.game.SCORE_SUBMITTED"));
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(SubmitScore.this, response.failed ? R.string.wy_toast_score_cached : R.string.wy_toast_score_submitted, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            break;
        case 18:
            if (response.failed) {
                if (response.httpStatus == 409) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SubmitScore.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            ImageLoader.hideLoading(contentView);
                        }
                    });
                    break;
                }
                AchievementDatabase.saveScore(pendingScore);
                sendBroadcast(new Intent("com.wiyun.game.SCORE_SUBMITTED"));
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(SubmitScore.this, R.string.wy_toast_score_cached, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                // On success here the score is submitted straight away; failures are handled
                // exactly as in code 2.
                ChallengeApi.submitScore(pendingScore.leaderboardId, pendingScore.score, pendingScore.blob, pendingScore.latitude, pendingScore.longitude);
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.wy_button) {
            final String name = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(this, R.string.wy_toast_please_enter_name, Toast.LENGTH_SHORT).show();
                return;
            }
            // In guest mode the typed name is stored locally before createUser is called, so it
            // stays set even if creation fails. The other score's screen may have created the user.
            guestMode = guestMode && TextUtils.isEmpty(WiGame.getCurrentUserId());
            if (guestMode) {
                WiGame.getCurrentUser().setUsername(name);
            }
            ImageLoader.showLoading(contentView);
            if (guestMode) {
                ChallengeApi.createUser(name);
            } else {
                // Outside guest mode, a changed name goes through updateUsername first, and an
                // unchanged name is submitted at once.
                if (!name.equals(WiGame.getCurrentUser().getUsername())) {
                    ChallengeApi.updateUsername(name);
                } else {
                    ChallengeApi.submitScore(pendingScore.leaderboardId, pendingScore.score, pendingScore.blob, pendingScore.latitude, pendingScore.longitude);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(WiGame.screenOrientation);
        if (WiGame.fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // requestWindowFeature has to come before setContentView, which is why it precedes the
        // layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_submit_score);

        setupSession();
        initViews();
    }

    @Override
    protected void onDestroy() {
        ImageLoader.hideLoading(contentView);
        EventBus.getInstance().removeHandler(this);
        AchievementDatabase.close();
        // Clearing pendingScore ties its lifetime to this screen, so each launch needs a freshly
        // set score.
        WiGame.pendingScore = null;
        WiGame.onActivityDestroyed();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Skipped when a user id is already known; guestMode then stays false.
        if (TextUtils.isEmpty(WiGame.getCurrentUserId())) {
            ImageLoader.showLoading(contentView);
            pendingRequest = ChallengeApi.getBoundUsers();
        }
    }
}
