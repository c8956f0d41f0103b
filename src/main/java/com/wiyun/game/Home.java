/*
 * Three-tab home screen ("app", "my_wiyun", "wiyun"). Each tab has its own ActivityStack, and
 * WiGame.activityHost tracks the one shown, so the navigation buttons, menu and pending actions
 * act on the current tab. Static fields share the current tab, the title views and a per-stack
 * history of app names with other classes through the static stack methods, which do nothing
 * before initLogin creates tabStacks and after onDestroy clears it. Login is started from
 * onPostCreate or the status text, results arrive through a broadcast receiver, and EventBus
 * responses with code 15 fill the rotating hint texts. An ad is requested 3 seconds after start
 * when configured.
 */
package com.wiyun.game;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.wiyun.game.ad.AdView;
import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.ButtonStateListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.model.Leaderboard;
import com.wiyun.game.model.User;
import com.wiyun.game.widget.RoundRectFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Home extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener,
        AdView.AdListener, ButtonStateListener {
    static View bannerBar;
    static View titleBar;
    static TextView titleView;
    TextView statusText;
    ProgressBar progressBar;
    View cloudBanner;
    static LoginTextSwitcher loginSwitcherController;
    private TextSwitcher textSwitcher;
    View adBanner;
    AdView adView;

    private ImageButton tabButton;
    ImageButton tabButton2;
    ImageButton tabButton3;
    private static String currentTab;
    /**
     * Maps a tab's ActivityStack object to the names pushed while that tab was current; null only
     * outside onCreate to onDestroy.
     */
    private static Map<Object, Stack<String>> tabStacks;

    private boolean offlineMode;

    /**
     * Registered in initLogin for login, login-failure, play-challenge and exit broadcasts;
     * unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new HomeReceiver(this);

    static void popAppStack() {
        if (tabStacks != null) {
            // An unknown currentTab leaves the key null; HashMap accepts a null key, so such calls
            // share one stack and do not throw.
            ActivityStack activityStack = null;
            if ("app".equals(currentTab)) {
                activityStack = AppTab.stack;
            } else if ("my_wiyun".equals(currentTab)) {
                activityStack = MyWiYunTab.stack;
            } else if ("wiyun".equals(currentTab)) {
                activityStack = WiYunTab.stack;
            }
            Stack<String> appStack = tabStacks.get(activityStack);
            // Popping an empty or missing stack is ignored rather than throwing
            // EmptyStackException.
            if (appStack != null && !appStack.isEmpty()) {
                appStack.pop();
            }
            // The hint switcher is refreshed only when logged in, after every change to the app
            // stacks.
            if (WiGame.isLoggedIn() && loginSwitcherController != null) {
                loginSwitcherController.refresh();
            }
        }
    }

    static void pushAppStack(String appName) {
        if (tabStacks != null) {
            ActivityStack activityStack = null;
            if ("app".equals(currentTab)) {
                activityStack = AppTab.stack;
            } else if ("my_wiyun".equals(currentTab)) {
                activityStack = MyWiYunTab.stack;
            } else if ("wiyun".equals(currentTab)) {
                activityStack = WiYunTab.stack;
            }
            Stack<String> appStack = tabStacks.get(activityStack);
            // The stack for a tab is created lazily on its first push.
            if (appStack == null) {
                appStack = new Stack<String>();
                tabStacks.put(activityStack, appStack);
            }
            appStack.push(appName);
            if (WiGame.isLoggedIn() && loginSwitcherController != null) {
                loginSwitcherController.refresh();
            }
        }
    }

    static void clearAppStacks() {
        if (tabStacks != null) {
            tabStacks.clear();
        }
        // The refresh runs even when tabStacks is null.
        if (WiGame.isLoggedIn() && loginSwitcherController != null) {
            loginSwitcherController.refresh();
        }
    }

    static String currentAppName() {
        // Returns "" both before initLogin and when the current tab has no pushed names; otherwise
        // the most recent push.
        if (tabStacks == null) {
            return "";
        }
        ActivityStack activityStack = null;
        if ("app".equals(currentTab)) {
            activityStack = AppTab.stack;
        } else if ("my_wiyun".equals(currentTab)) {
            activityStack = MyWiYunTab.stack;
        } else if ("wiyun".equals(currentTab)) {
            activityStack = WiYunTab.stack;
        }
        Stack<String> appStack = tabStacks.get(activityStack);
        if (appStack == null || appStack.isEmpty()) {
            return "";
        }
        return appStack.peek();
    }

    private void handlePendingAction() {
        Intent intent = getIntent();
        int action = intent.getIntExtra("pending_action", 0);

        // Action 2 opens the score list for the "lb_id" leaderboard and 3 opens the leaderboard
        // list; 0, the default when no extra is present, and any other value do nothing.
        switch (action) {
        case 2:
            String leaderboardId = intent.getStringExtra("lb_id");
            Leaderboard lb = AppCache.getLeaderboard(leaderboardId);
            Intent i = new Intent();
            i.putExtra("leaderboard_id", leaderboardId);
            // A leaderboard not in AppCache still opens, titled with the generic leaderboard
            // label.
            i.putExtra("leaderboard_name", lb == null ? getString(R.string.wy_label_leaderboard) : lb
                    .getName());
            // Pushes onto whatever stack is current when onPostCreate runs, which a restored tab
            // may have changed from the app tab.
            WiGame.activityHost.startPage(ScoreList.class, i);
            break;
        case 3:
            WiGame.activityHost.startPage(LeaderboardList.class, null);
            break;
        }
    }

    private void initLogin() {
        WiGame.onActivityCreated();

        // Created fresh on each onCreate, dropping any history from an earlier instance.
        tabStacks = new HashMap<Object, Stack<String>>();

        // Offline mode is read once here; onPostCreate uses it to skip the automatic login.
        offlineMode = getIntent().getBooleanExtra("offline", false);

        IntentFilter filter = new IntentFilter("com.wiyun.game.LOGGED_IN");
        filter.addAction("com.wiyun.game.LOGIN_FAILED");
        filter.addAction("com.wiyun.game.PLAY_CHALLENGE");
        filter.addAction("com.wiyun.game.EXIT");
        registerReceiver(receiver, filter);
        // Subscribes filter to API responses until onDestroy removes it.
        EventBus.getInstance().addFilter(this);
    }

    private void initTabs() {
        TabHost tabs = getTabHost();
        tabs.addTab(tabs.newTabSpec("app").setIndicator("").setContent(new Intent(this, AppTab.class)));
        tabs.addTab(tabs.newTabSpec("my_wiyun").setIndicator("").setContent(new Intent(this, MyWiYunTab.class)));
        tabs.addTab(tabs.newTabSpec("wiyun").setIndicator("").setContent(new Intent(this, WiYunTab.class)));
        tabs.setOnTabChangedListener(this);

        tabButton = (ImageButton) findViewById(R.id.wy_tab);
        tabButton.setOnClickListener(this);

        tabButton2 = (ImageButton) findViewById(R.id.wy_tab2);
        tabButton2.setOnClickListener(this);

        tabButton3 = (ImageButton) findViewById(R.id.wy_tab3);
        tabButton3.setOnClickListener(this);

        bannerBar = findViewById(R.id.wy_banner_bar);
        cloudBanner = findViewById(R.id.wy_cloud_banner);

        titleBar = findViewById(R.id.wy_title_bar);
        titleView = (TextView) findViewById(R.id.wy_title);
        statusText = (TextView) findViewById(R.id.wy_text);
        progressBar = (ProgressBar) findViewById(R.id.wy_progress);
        statusText.setOnClickListener(this);

        textSwitcher = (TextSwitcher) findViewById(R.id.wy_text_switcher);
        // Built before the default tab is selected below, since onTabChanged and the static stack
        // methods refresh it.
        loginSwitcherController = new LoginTextSwitcher(textSwitcher);
        textSwitcher.setInAnimation(this, R.anim.wy_push_up_in);
        textSwitcher.setOutAnimation(this, R.anim.wy_push_up_out);
        textSwitcher.setCurrentText(getString(R.string.wy_label_logging_in));

        adBanner = findViewById(R.id.wy_ad_banner);
        adBanner.setVisibility(View.GONE);
        adView = (AdView) findViewById(R.id.wy_ad);
        adView.setListener(this);

        Button exit = (Button) findViewById(R.id.wy_button);
        exit.setOnClickListener(this);
        exit = (Button) findViewById(R.id.wy_button2);
        exit.setOnClickListener(this);
        exit = (Button) findViewById(R.id.wy_button3);
        exit.setOnClickListener(this);

        // Only a RoundRectFrameLayout banner has its rounding turned off; any other view type is
        // left as is.
        if (bannerBar instanceof RoundRectFrameLayout) {
            ((RoundRectFrameLayout) bannerBar).setRounded(false);
        }

        currentTab = "app";
        // currentTab and currentStack are set directly around this call, so they hold for the app
        // tab even if no tab-change callback fires for the tab already shown.
        onClick(tabButton); // default selected tab
        WiGame.activityHost = AppTab.stack;
    }

    private void exitApp() {
        finish();
    }

    private void openFriends() {
        Intent i = new Intent();
        i.putExtra("user_id", WiGame.getCurrentUserId());
        i.putExtra("username", WiGame.getCurrentUser().getUsername());
        WiGame.activityHost.startPage(FriendList.class, i);
    }

    private void openSearchUser() {
        WiGame.activityHost.startPage(SearchUser.class, null);
    }

    @Override
    public void filter(ApiResponse response) {
        // Only request code 15 is handled; failed responses, other codes and profiles of other
        // users are ignored.
        switch (response.requestCode) {
        case 15:
            if (!response.failed) {
                String userId = response.getExtra("user_id");
                if (TextUtils.equals(WiGame.getCurrentUserId(), userId)) {
                    List<String> strs = new ArrayList<String>();
                    User user = (User) response.data;
                    int friendCount = user.getPendingFriendCount();
                    // Each count adds a hint only when positive: 2 pending friends, no games, 3
                    // unread messages and no notices give two texts; all zeros give an empty
                    // array.
                    if (friendCount > 0) {
                        strs.add(String.format(getString(R.string.wy_label_my_friends_hint2), friendCount));
                    }
                    int gameCount = user.getPendingSharingCount();
                    if (gameCount > 0) {
                        strs.add(String.format(getString(R.string.wy_label_my_games_hint2), gameCount));
                    }
                    int messageCount = user.getUnreadMessageCount();
                    if (messageCount > 0) {
                        strs.add(String.format(getString(R.string.wy_label_my_message_hint2), messageCount));
                    }
                    int noticeCount = user.getNoticeCount();
                    if (noticeCount > 0) {
                        strs.add(String.format(getString(R.string.wy_label_system_notice_hint2), noticeCount));
                    }
                    if (loginSwitcherController != null) {
                        loginSwitcherController.setHints(strs.toArray(new String[strs.size()]));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event goes only to the current tab's content, bypassing the activity's own
        // handling, so Back is decided by the tab activity.
        return getTabHost().getTabContentView().dispatchKeyEvent(event);
    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onAdLoadFailed() {
    }

    @Override
    public void onAdLoaded() {
        if (WiGame.isLoggedIn()) {
            // Only when logged in; before login the title and cloud banner are left untouched.
            ImageLoader.rewind(titleBar, cloudBanner, adBanner);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.wy_tab:
            getTabHost().setCurrentTabByTag("app");
            // All three tab buttons are cleared and the clicked one selected, so exactly one shows
            // as selected.
            tabButton.setSelected(false);
            tabButton2.setSelected(false);
            tabButton3.setSelected(false);
            v.setSelected(true);
            break;
        case R.id.wy_tab2:
            getTabHost().setCurrentTabByTag("my_wiyun");
            tabButton.setSelected(false);
            tabButton2.setSelected(false);
            tabButton3.setSelected(false);
            v.setSelected(true);
            break;
        case R.id.wy_tab3:
            getTabHost().setCurrentTabByTag("wiyun");
            tabButton.setSelected(false);
            tabButton2.setSelected(false);
            tabButton3.setSelected(false);
            v.setSelected(true);
            break;
        case R.id.wy_button:
            finish();
            break;
        case R.id.wy_button2:
            // Both navigation buttons act on the current tab's stack only.
            WiGame.activityHost.popToRoot();
            break;
        case R.id.wy_button3:
            WiGame.activityHost.popOne();
            break;
        case R.id.wy_text:
            // Tapping the status text retries login only when neither logged in nor already
            // logging in.
            if (WiGame.isLoggedIn() || WiGame.isLoggingIn()) {
                return;
            }
            offlineMode = false;

            statusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // The two other tabs stay disabled during the login attempt, as onPostCreate does
            // before a login.
            tabButton2.setEnabled(false);
            tabButton3.setEnabled(false);
            ChallengeApi.login(WiGame.getCurrentUserId());
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(WiGame.screenOrientation);
        // Only on re-creation: WiGame state saved in onSaveInstanceState is restored and
        // reattached before any views are built.
        if (savedInstanceState != null) {
            WiGame.restoreState(savedInstanceState);
            WiGame.attachHome(this);
        }
        if (WiGame.fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_home);

        // initLogin runs first so tabStacks exists before initTabs selects the default tab.
        initLogin();
        initTabs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(1, 1, 0, R.string.wy_option_item_search_user).setIcon(R.drawable.wy_menu_search_user);
        menu.add(1, 2, 0, R.string.wy_option_item_my_friends).setIcon(R.drawable.wy_menu_my_friends);
        menu.add(1, 3, 0, R.string.wy_option_item_exit).setIcon(R.drawable.wy_menu_exit);
        return true;
    }

    @Override
    protected void onDestroy() {
        bannerBar = null;
        titleBar = null;
        titleView = null;

        // Static fields are cleared so they do not outlive this activity, and the static stack
        // methods become no-ops.
        loginSwitcherController.release();
        loginSwitcherController = null;

        tabStacks.clear();
        tabStacks = null;

        adView.setListener(null);

        unregisterReceiver(receiver);
        EventBus.getInstance().removeFilter(this);

        WiGame.onActivityDestroyed();

        super.onDestroy();
    }

    @Override
    public void onExitButtonClicked() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            openSearchUser();
            break;
        case 2:
            openFriends();
            break;
        case 3:
            exitApp();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle icicle) {
        super.onPostCreate(icicle);

        // Offline: tabs two and three disabled and an offline label shown. Not logged in: a
        // spinner is shown and login started. Logged in: no status, just a hint refresh.
        if (offlineMode) {
            tabButton2.setEnabled(false);
            tabButton3.setEnabled(false);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.wy_label_offline);
            progressBar.setVisibility(View.GONE);
            loginSwitcherController.refresh();
        } else if (!WiGame.isLoggedIn()) {
            statusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            tabButton2.setEnabled(false);
            tabButton3.setEnabled(false);
            ChallengeApi.login(WiGame.getCurrentUserId());
        } else {
            statusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loginSwitcherController.refresh();
        }

        // An ad is requested when a resource id is set or test mode is on; the request waits 3000
        // ms after this point.
        if (!TextUtils.isEmpty(WiGame.getAdResId()) || WiGame.isAdTestMode()) {
            adView.setResId(WiGame.getAdResId());
            adView.setTestMode(WiGame.isAdTestMode());
            adView.setBackgroundColor(WiGame.getAdBackgroundColor());
            adView.setTextColor(WiGame.getAdTextColor());
            adView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adView.requestAd();
                }
            }, 3000);
        }

        // Runs after a restored tab has been selected, so the pending action uses the current
        // tab's stack.
        handlePendingAction();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The whole group, exit included, is shown only while logged in.
        menu.setGroupVisible(1, WiGame.isLoggedIn());
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String tabId = savedInstanceState.getString("current_tab_id");
        // Any other saved tag, or none, falls back to the app tab.
        if ("my_wiyun".equals(tabId)) {
            onClick(tabButton2);
        } else if ("wiyun".equals(tabId)) {
            onClick(tabButton3);
        } else {
            onClick(tabButton);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_tab_id", getTabHost().getCurrentTabTag());
        // Read back in onCreate through WiGame.restoreState when the activity is re-created.
        WiGame.saveState(outState);
    }

    @Override
    public void onTabChanged(String tabId) {
        currentTab = tabId;
        if ("app".equals(tabId)) {
            WiGame.activityHost = AppTab.stack;
        } else if ("my_wiyun".equals(tabId)) {
            WiGame.activityHost = MyWiYunTab.stack;
            if (WiGame.isLoggedIn()) {
                long now = System.currentTimeMillis();
                // reload the profile at most once a minute
                if ((now - WiGame.lastUserRefreshTime) > 60 * 1000) {
                    if (MyWiYunTab.stack.isRoot()) {
                        ChallengeApi.getUser(WiGame.getCurrentUserId());
                    }
                }
            }
        } else if ("wiyun".equals(tabId)) {
            WiGame.activityHost = WiYunTab.stack;
        }
        // Runs after every tab switch, for any tag.
        if (WiGame.isLoggedIn()) {
            loginSwitcherController.refresh();
        }
    }
}
