/*
 * Runs a sign-in screen that either lets a new player pick a name or confirms an existing account
 * for the device, chosen by the "new_user" extra. A new name goes to ChallengeApi.createUser, and
 * a successful code 2 response supplies the user id that is then passed to ChallengeApi.login; an
 * existing account calls login directly. A successful code 7 response sets loginSucceeded and,
 * when embedded, broadcasts a stack clear and calls WiGame.finishLogin. The follow-up happens in
 * filter when a code 15 response arrives after that. WiGame.beginLogin at creation is paired with
 * WiGame.endLogin in onDestroy.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.ButtonStateListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;

public class Login extends Activity implements View.OnClickListener, ButtonStateListener, EventListener {

    private View userBar;
    ImageView avatarView;
    private TextView titleText, hintText, nameText, pointsText, loggedInText;
    private EditText usernameEdit;
    private Button loginButton;
    /**
     * From the "new_user" extra. It chooses between the name-entry layout and the welcome-back
     * layout in updateViews, and between createUser and login in onClick.
     */
    private boolean isNewUser;
    private String username;
    /**
     * Starts as the "user_id" extra and is overwritten with the id from a successful code 2
     * response before login is called with it.
     */
    String userId;
    String avatarUrl;
    private int points;
    private FrameLayout contentView;
    private View panel;
    private View panel2;
    /**
     * From the "embedded" extra, defaulting to false. When set, a successful login keeps this
     * screen open and swaps panels instead of finishing.
     */
    private boolean embedded;
    /**
     * Set only by a successful code 7 response; filter ignores code 15 responses until it is true.
     */
    private boolean loginSucceeded;
    /**
     * True when WiGame had no current user id as this screen was set up; it picks GetMostOut or
     * notifyLoggedIn after a non-embedded success.
     */
    private boolean hasNoWiyunName;

    private Bitmap avatarBitmap;

    /**
     * Registered for the IMAGE_DOWNLOADED broadcast in setupListeners and unregistered in
     * onDestroy; it is constructed with this activity.
     */
    private BroadcastReceiver imageReceiver = new LoginImageReceiver(this);

    private void updateViews() {
        // INVISIBLE, not GONE, keeps the hidden user bar and edit field in the layout, so both
        // modes occupy the same space.
        userBar.setVisibility(isNewUser ? View.INVISIBLE : View.VISIBLE);
        loginButton.setText(isNewUser ? R.string.wy_button_login_with_this_name : R.string.wy_button_login_with_this_account);
        usernameEdit.setVisibility(isNewUser ? View.VISIBLE : View.INVISIBLE);
        if (isNewUser) {
            usernameEdit.setText(username);
            titleText.setText(R.string.wy_label_choose_wiyun_name);
            hintText.setText(R.string.wy_label_please_enter_wiyun_username);
        } else {
            nameText.setText(username);
            pointsText.setText(String.valueOf(points));
            titleText.setText(R.string.wy_label_welcome_back);
            hintText.setText(R.string.wy_label_find_account_for_this_device);
        }
        // The avatar is loaded with no cache map; for a new user, userId and avatarUrl are null
        // when the intent omits them.
        avatarView.setImageBitmap(ImageLoader.loadBitmap(this, null, false, "p_", userId, avatarUrl));
    }

    private void readIntent(Intent intent) {
        isNewUser = intent.getBooleanExtra("new_user", false);
        userId = intent.getStringExtra("user_id");
        username = intent.getStringExtra("username");
        points = intent.getIntExtra("points", 0);
        avatarUrl = intent.getStringExtra("avatar_url");
        embedded = intent.getBooleanExtra("embedded", false);
    }

    private void setupListeners() {
        readIntent(getIntent());
        // Read before WiGame.beginLogin and before any login call from this screen, so it reflects
        // the state when the screen opened.
        hasNoWiyunName = TextUtils.isEmpty(WiGame.getCurrentUserId());
        WiGame.beginLogin();
        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventBus.getInstance().addHandler((EventListener)this);
        // Registered both as a handler and as a filter; onDestroy removes both.
        EventBus.getInstance().addFilter((ButtonStateListener)this);
    }

    private void findViews() {
        contentView = (FrameLayout)findViewById(android.R.id.content);
        userBar = findViewById(R.id.wy_user_bar);
        avatarView = (ImageView)findViewById(R.id.wy_image);
        titleText = (TextView)findViewById(R.id.wy_text);
        hintText = (TextView)findViewById(R.id.wy_text2);
        nameText = (TextView)findViewById(R.id.wy_text3);
        pointsText = (TextView)findViewById(R.id.wy_text4);
        loggedInText = (TextView)findViewById(R.id.wy_text5);
        usernameEdit = (EditText)findViewById(R.id.wy_edit);
        panel = findViewById(R.id.wy_panel);
        panel2 = findViewById(R.id.wy_panel2);
        // panel2 holds the logged-in text and starts hidden; filter swaps it in for panel after an
        // embedded success.
        panel2.setVisibility(View.GONE);
        loginButton = (Button)findViewById(R.id.wy_button);
        loginButton.setOnClickListener(this);
        Button button = (Button)findViewById(R.id.wy_button2);
        button.setOnClickListener(this);
        // Runs last, after every view it touches has been looked up and after readIntent has
        // filled the fields it shows.
        updateViews();
    }

    @Override
    public void handle(final ApiResponse r) {
        switch (r.requestCode) {
            case 2: {
                // On failure, r.data carries the error text, shown as a toast after hiding the
                // indicator started in onClick.
                if (r.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageLoader.hideLoading(contentView);
                            Toast.makeText(Login.this, (String)r.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // On success, r.data is the new user's id; login starts at once, and the
                    // indicator stays up until the login response.
                    userId = (String)r.data;
                    ChallengeApi.login(userId);
                }
                break;
            }
            case 7: {
                if (r.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageLoader.hideLoading(contentView);
                            Toast.makeText(Login.this, (String)r.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // An embedded login broadcasts CLEAR_STACK only to receivers registered at run
                    // time and ends the login flow right away; a non-embedded one leaves the next
                    // step to filter.
                    if (embedded) {
                        Intent intent = new Intent("com.wiyun.game.CLEAR_STACK");
                        intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                        sendBroadcast(intent);

                        WiGame.finishLogin();
                    }
                    loginSucceeded = true;
                }
                // propagate is cleared for this response whether the login failed or succeeded.
                r.propagate = false;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void filter(ApiResponse r) {
        switch (r.requestCode) {
            case 15: {
                // A code 15 response that arrives before a successful login is ignored.
                if (loginSucceeded) {
                    if (embedded) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                panel2.setVisibility(View.VISIBLE);
                                panel.setVisibility(View.GONE);
                                loggedInText.setText(String.format(getString(R.string.wy_label_logged_in_as_x), WiGame.getCurrentUser().getUsername()));
                                ImageLoader.hideLoading(contentView);
                            }
                        });
                    } else {
                        // When not embedded, a player who had no current user id on opening is
                        // sent to GetMostOut; otherwise WiGame.notifyLoggedIn is called. The
                        // screen finishes either way.
                        if (hasNoWiyunName) {
                            startActivity(new Intent(this, GetMostOut.class));
                        } else {
                            WiGame.notifyLoggedIn();
                        }
                        finish();
                    }
                }
                break;
            }
            default: break;
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.wy_button) {
            if (isNewUser) {
                // This local shadows the username field. Trimming means input of only spaces, such
                // as "   ", counts as empty and gets the toast without any request.
                String username = usernameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    Toast.makeText(Login.this, R.string.wy_toast_username_cannot_be_empty, Toast.LENGTH_SHORT).show();
                } else {
                    ImageLoader.showLoading(contentView);
                    ChallengeApi.createUser(username);
                }
            } else {
                // Existing account: skips createUser and logs in with the id from the intent.
                ImageLoader.showLoading(contentView);
                ChallengeApi.login(userId);
            }
        } else if (id == R.id.wy_button2) {
            // The second button leaves the screen and ends the login flow without logging in.
            finish();
            WiGame.finishLogin();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation and full-screen follow WiGame's settings; the title feature must be
        // requested before setContentView.
        setRequestedOrientation(WiGame.screenOrientation);
        if (WiGame.fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_login);

        // setupListeners reads the intent, which findViews needs because it ends by calling
        // updateViews.
        setupListeners();

        findViews();
    }

    @Override
    public boolean onSearchRequested() {
        return false; // disable search
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears any foreground drawable on the content frame each time the screen starts.
        FrameLayout flyt = (FrameLayout)findViewById(android.R.id.content);
        if (flyt != null) {
            flyt.setForeground(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in setupListeners, and endLogin pairs with the beginLogin
        // made there.
        unregisterReceiver(imageReceiver);

        if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }
        ImageLoader.hideLoading(contentView);

        EventBus.getInstance().removeHandler((EventListener) this);
        EventBus.getInstance().removeFilter((ButtonStateListener) this);
        WiGame.endLogin();
        super.onDestroy();
    }
}
