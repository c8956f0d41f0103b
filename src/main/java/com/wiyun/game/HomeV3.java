/*
 * Hosts three tabs ("app", "my_wiyun", "wiyun"), each with its own stack of child activities run
 * through ActivityGroup's LocalActivityManager. startPage launches a child, moves its content view
 * into the current tab's panel and pushes a StackEntry; popOne, popToRoot, the back key and
 * finishFromChild pop entries and destroy their activities. After every push or pop, refreshUi
 * works out from the top entry and stack depth whether the banner bar and title bar show, and
 * which title is displayed. Static fields (currentTab, the title views, appStacks) are shared with
 * static helpers, and onDestroy nulls them so those helpers then do nothing. Stacks are saved as
 * class and extra pairs and replayed through startPage on restore.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

public class HomeV3 extends ActivityGroup implements View.OnClickListener, TabHost.OnTabChangeListener, AdView.AdListener, ActivityHost, ButtonStateListener {
	
	/**
	 * True when the launching intent carried "offline"; onPostCreate then disables the two WiYun
	 * tabs and shows an offline label instead of logging in.
	 */
	private boolean offline;
	/**
	 * Set in onCreate when saved state exists, so the first tab click does not start a fresh root
	 * page; onRestoreInstanceState clears it before replaying the saved stacks.
	 */
	private boolean restoringState;
	/**
	 * Registered in initState for the logged-in, login-failed, play-challenge, exit and
	 * clear-stack broadcasts, and unregistered in onDestroy.
	 */
	private BroadcastReceiver loginReceiver = new LoginReceiver(this);
	private FrameLayout appPanel;
	private FrameLayout myWiYunPanel;
	private FrameLayout wiYunPanel;
	private ImageButton appTabButton;
	ImageButton myWiYunTabButton;
	ImageButton wiYunTabButton;
	private TextSwitcher titleSwitcherView;
	
	// app names per tab, keyed by the tab's activity stack
	private static Map<Object, Stack<String>> appStacks;
	/**
	 * Pushes onto the name stack of the current tab. An unknown or null currentTab gives a null
	 * key, which HashMap accepts, so the name goes under a shared null entry. Does nothing once
	 * onDestroy has nulled appStacks. The title switcher is refreshed only when logged in.
	 */
	static void pushAppStack(String appName) {
		if (appStacks != null) {
			ActivityStack tabStack = null;
	        if ("app".equals(currentTab)) {
	            tabStack = AppTab.stack;
	        } else if ("my_wiyun".equals(currentTab)) {
	            tabStack = MyWiYunTab.stack;
	        } else if ("wiyun".equals(currentTab)) {
	            tabStack = WiYunTab.stack;
	        }
			
			Stack<String> s = appStacks.get(tabStack);
			if (s == null) {
				s = new Stack<String>();
				appStacks.put(tabStack, s);
			}
			s.push(appName);
			if (WiGame.isLoggedIn() && titleSwitcher != null) {
				titleSwitcher.refresh();
			}
		}
	}
	
	/**
	 * Popping an empty or absent stack is ignored, but the title switcher is still refreshed when
	 * logged in.
	 */
	static void popAppStack() {
		if (appStacks != null) {
			ActivityStack tabStack = null;
	        if ("app".equals(currentTab)) {
	            tabStack = AppTab.stack;
	        } else if ("my_wiyun".equals(currentTab)) {
	            tabStack = MyWiYunTab.stack;
	        } else if ("wiyun".equals(currentTab)) {
	            tabStack = WiYunTab.stack;
	        }
	        
			Stack<String> s = appStacks.get(tabStack);
			if (s != null && !s.isEmpty()) {
				s.pop();
			}
			if (WiGame.isLoggedIn() && titleSwitcher != null) {
				titleSwitcher.refresh();
			}
		}
	}
	
	/**
	 * Empties every tab's name stack at once, unlike popAppStack, which only touches the current
	 * tab.
	 */
	static void clearAppStacks() {
		if (appStacks != null) {
			appStacks.clear();
		}
		if (WiGame.isLoggedIn() && titleSwitcher != null) {
			titleSwitcher.refresh();
		}
	}
	
	/**
	 * Returns "" rather than null when the map is gone or the current tab's stack is empty, so
	 * callers can use the result directly.
	 */
	static String peekAppStack() {
		if (appStacks == null) {
			return "";
		} else {
			ActivityStack tabStack = null;
	        if ("app".equals(currentTab)) {
	            tabStack = AppTab.stack;
	        } else if ("my_wiyun".equals(currentTab)) {
	            tabStack = MyWiYunTab.stack;
	        } else if ("wiyun".equals(currentTab)) {
	            tabStack = WiYunTab.stack;
	        }
			
			Stack<String> s = appStacks.get(tabStack);
			if (s == null || s.isEmpty()) {
				return "";
			} else {
				return s.peek();
			}
		}
	}
	
	/**
	 * Static so the static helpers can reach these views; onDestroy resets them to null.
	 */
	static View bannerBar;
	static View titleBar;
	static TextView titleView;
	static LoginTextSwitcher titleSwitcher;
	
	TextView statusText;
	ProgressBar progressBar;
	AdView adView;
	View cloudBanner;
	View adBanner;
	
	// activity that receives the next context menu selection
	static Activity contextActivity;
	/**
	 * Keyed by tab id and created lazily by getPageStack; index 0 of each stack is the tab's root
	 * page and the top is the page on screen.
	 */
	private Map<String, Stack<StackEntry>> pageStacks;
	/**
	 * Static so the static app-stack helpers can tell which tab is active; set only by
	 * onTabChanged and by the replay loop in onRestoreInstanceState.
	 */
	static String currentTab;
	/**
	 * Holds at most one outstanding result request; a second startPageForResult before the result
	 * arrives replaces the first.
	 */
	private ForwardRequest pendingForward;
	/**
	 * Indexed 0, 1, 2 for "app", "my_wiyun", "wiyun", each holding a View visibility constant. The
	 * arrays start as zeros, which is View.VISIBLE, until updateBannerState or updateTitleBarState
	 * writes the slot.
	 */
	private int[] bannerVisibility;
	private int[] titleBarVisibility;

	/**
	 * One embedded page: the class and caller extra needed to relaunch it on restore, the
	 * LocalActivityManager id used to destroy it, its content view living in a tab panel, and the
	 * title shown while it is on top.
	 */
	private static final class StackEntry {
		Class<?> activityClass;
		Intent extra;
		String uuid;
		View view;
		CharSequence title;
	}
	
	/**
	 * Remembers who asked for a result and the request itself, so onActivityResult can route the
	 * result back and onSaveInstanceState can persist the code and intent.
	 */
	private static final class ForwardRequest {
		ResultForwarder forwarder;
		int requestCode;
		Intent intent;
	}

	/**
	 * Reads "pending_action" from the launching intent. Value 2 opens the score list for "lb_id",
	 * labelled with the cached leaderboard name, or a generic label when the cache has none. Value
	 * 3 opens the leaderboard list. 0 (absent) or any other value does nothing. Pages land on
	 * whatever tab is current.
	 */
	private void handlePendingAction() {
		Intent in = getIntent();
		int action = in.getIntExtra("pending_action", 0);
		switch (action) {
		case 2:
			String lbId = in.getStringExtra("lb_id");
			Leaderboard lb = AppCache.getLeaderboard(lbId);
			Intent i = new Intent();
			i.putExtra("leaderboard_id", lbId);
			i.putExtra("leaderboard_name", lb == null ? getString(R.string.wy_label_leaderboard) : lb.getName());
			WiGame.activityHost.startPage(ScoreList.class, i);
			break;
		case 3:
			WiGame.activityHost.startPage(LeaderboardList.class, null);
			break;
		}
	}
	
	/**
	 * Must run before initViews, whose first tab click reaches getPageStack and the app-stack
	 * helpers through these maps.
	 */
	private void initState() {
		WiGame.onActivityCreated();
		
		appStacks = new HashMap<Object, Stack<String>>();
		
		pageStacks = new HashMap<String, Stack<StackEntry>>();
		bannerVisibility = new int[3];
		titleBarVisibility = new int[3];
		offline = getIntent().getBooleanExtra("offline", false);
		IntentFilter loginFilter = new IntentFilter("com.wiyun.game.LOGGED_IN");
		loginFilter.addAction("com.wiyun.game.LOGIN_FAILED");
		loginFilter.addAction("com.wiyun.game.PLAY_CHALLENGE");
		loginFilter.addAction("com.wiyun.game.EXIT");
		loginFilter.addAction("com.wiyun.game.CLEAR_STACK");
		registerReceiver(loginReceiver, loginFilter);
		EventBus.getInstance().addFilter(this);
	}
	
	/**
	 * Finally selects the "app" tab, which starts its root page unless state is being restored.
	 */
	private void initViews() {
		appTabButton = (ImageButton) findViewById(R.id.wy_tab);
		appTabButton.setOnClickListener(this);
		myWiYunTabButton = (ImageButton) findViewById(R.id.wy_tab2);
		myWiYunTabButton.setOnClickListener(this);
		wiYunTabButton = (ImageButton) findViewById(R.id.wy_tab3);
		wiYunTabButton.setOnClickListener(this);
		appPanel = (FrameLayout) findViewById(R.id.wy_panel);
		myWiYunPanel = (FrameLayout) findViewById(R.id.wy_panel2);
		wiYunPanel = (FrameLayout) findViewById(R.id.wy_panel3);

		bannerBar = findViewById(R.id.wy_banner_bar);
		cloudBanner = findViewById(R.id.wy_cloud_banner);
		titleBar = findViewById(R.id.wy_title_bar);
		titleView = (TextView) findViewById(R.id.wy_title);
		statusText = (TextView) findViewById(R.id.wy_text);
		progressBar = (ProgressBar) findViewById(R.id.wy_progress);
		titleSwitcherView = (TextSwitcher) findViewById(R.id.wy_text_switcher);
		titleSwitcher = new LoginTextSwitcher(titleSwitcherView);
		titleSwitcherView.setInAnimation(this, R.anim.wy_push_up_in);
		titleSwitcherView.setOutAnimation(this, R.anim.wy_push_up_out);
		titleSwitcherView.setCurrentText(getString(R.string.wy_label_logging_in));
		adBanner = findViewById(R.id.wy_ad_banner);
		adBanner.setVisibility(View.GONE);
		adView = (AdView) findViewById(R.id.wy_ad);
		adView.setListener(this);
		((Button)findViewById(R.id.wy_button)).setOnClickListener(this);
		((Button)findViewById(R.id.wy_button2)).setOnClickListener(this);
		((Button)findViewById(R.id.wy_button3)).setOnClickListener(this);

		// Clears the host content frame's foreground drawable; startPage does the same for each
		// embedded page's frame.
		FrameLayout content = (FrameLayout)findViewById(android.R.id.content);
		if (content != null) {
			content.setForeground(null);
		}

		// Set before handlePendingAction and the navigation buttons open or pop pages through
		// WiGame.activityHost.
		WiGame.activityHost = this;

		onClick(appTabButton);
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

	private void openSearch() {
		WiGame.activityHost.startPage(SearchUser.class, null);
	}

	/**
	 * Order matters: the state arrays must be recomputed from the current stack depth before the
	 * bars read them.
	 */
	private void refreshUi() {
		updateBannerState();
		updateBannerBar();
		updateTitleBarState();
		updateTitleBar();
		updateTitleText();
	}

	/**
	 * Never returns null; a tab visited for the first time gets an empty stack stored under its
	 * id.
	 */
	private Stack<StackEntry> getPageStack() {
		Stack<StackEntry> st = pageStacks.get(currentTab);
		if (st == null) {
			st = new Stack<StackEntry>();
			pageStacks.put(currentTab, st);
		}
		return st;
	}

	private FrameLayout currentPanel() {
		return "my_wiyun".equals(currentTab) ? myWiYunPanel :
			("wiyun".equals(currentTab) ? wiYunPanel : appPanel);
	}

	private void updateBannerBar() {
		if (bannerBar != null) {
			bannerBar.setVisibility(bannerVisibilityFor());
		}
	}

	private void updateTitleBar() {
		if (titleBar != null) {
			titleBar.setVisibility(titleBarVisibilityFor());
		}
	}
	
	private void updateTitleText() {
		if (titleView != null) {
			titleView.setText(currentTitle());
		}
	}
	
	private int bannerVisibilityFor() {
		return "app".equals(currentTab) ? bannerVisibility[0] :
			("my_wiyun".equals(currentTab) ? bannerVisibility[1] :
				("wiyun".equals(currentTab) ? bannerVisibility[2] : View.GONE));
	}
	
	private int titleBarVisibilityFor() {
		return "app".equals(currentTab) ? titleBarVisibility[0] :
			("my_wiyun".equals(currentTab) ? titleBarVisibility[1] :
				("wiyun".equals(currentTab) ? titleBarVisibility[2] : View.GONE));
	}

	/**
	 * The app and wiyun tabs show the banner only on their root page, and my_wiyun never shows it.
	 * Example: pushing a second page on "app" makes the stack size 2, so slot 0 becomes GONE.
	 */
	private void updateBannerState() {
		if ("app".equals(currentTab)) {
			bannerVisibility[0] = isRootStack() ? View.VISIBLE : View.GONE;
		} else if ("my_wiyun".equals(currentTab)) {
			bannerVisibility[1] = View.GONE;
		} else if ("wiyun".equals(currentTab)) {
			bannerVisibility[2] = isRootStack() ? View.VISIBLE : View.GONE;
		}
	}

	/**
	 * The title bar is the inverse of root state on every tab: hidden on the root page (size 0 or
	 * 1), shown once a page is stacked above it.
	 */
	private void updateTitleBarState() {
		if ("app".equals(currentTab)) {
			titleBarVisibility[0] = isRootStack() ? View.GONE : View.VISIBLE;
		} else if ("my_wiyun".equals(currentTab)) {
			titleBarVisibility[1] = isRootStack() ? View.GONE : View.VISIBLE;
		} else if ("wiyun".equals(currentTab)) {
			titleBarVisibility[2] = isRootStack() ? View.GONE : View.VISIBLE;
		}
	}
	
	/**
	 * Title of the top page, or null when the tab has no pages yet.
	 */
	private CharSequence currentTitle() {
		final Stack<StackEntry> sk = getPageStack();
		final StackEntry e = sk.isEmpty() ? null : sk.peek();
		return e == null ? null : e.title;
	}

	@Override
	public void popToRoot() {
		popToIndex(1);
	}

	/**
	 * Pops until the stack holds exactly index entries, destroying each child activity by its id
	 * and removing its view from the current panel, then shows and focuses the new top. Example:
	 * size 4 with index 1 pops positions 3, 2 and 1 and leaves the root. An index at or above the
	 * size pops nothing but still refreshes the UI.
	 */
	protected void popToIndex(int index) {
		Stack<StackEntry> sk = getPageStack();
		int size = sk.size();
		for (int i = size - 1; i >= index; --i) {
			StackEntry se = sk.pop();
			getLocalActivityManager().destroyActivity(se.uuid, true);
			currentPanel().removeView(se.view);
		}
		final StackEntry f = sk.isEmpty() ? null : sk.peek();
		if (f != null) {
			f.view.setVisibility(View.VISIBLE);
			f.view.requestFocus();
		}
		refreshUi();
	}

	/**
	 * Launches intentClazz as an embedded activity under a fresh random id, also written into the
	 * intent as "uuid". The child's content frame is detached from its window decor and added to
	 * the current tab's panel. The previous top is hidden but kept alive. A non-null incomingExtra
	 * is itself changed by setClass and the uuid extra, and that same object is what the entry
	 * stores for save and restore.
	 */
	@Override
	public void startPage(Class<?> intentClazz, Intent incomingExtra) {
		final Intent extra = incomingExtra == null ? new Intent() : incomingExtra;
		extra.setClass(this, intentClazz);
		final String uuid = UUID.randomUUID().toString();
		extra.putExtra("uuid", uuid);
		final Window w = getLocalActivityManager().startActivity(uuid, extra);
		final View v = w != null ? w.getDecorView() : null;
		if (v != null) {
			FrameLayout flayout = (FrameLayout)v.findViewById(android.R.id.content);
			// Without a content frame nothing is pushed or shown, although the activity has
			// already been started.
			if (flayout == null) {
				return;
			}
			flayout.setForeground(null);
			((ViewGroup)flayout.getParent()).removeView(flayout);
			final Context pageContext = w != null ? w.getContext() : null;
			CharSequence title = pageContext instanceof Activity ? ((Activity)pageContext).getTitle() : null;
			final Stack<StackEntry> sk = getPageStack();
			final StackEntry f = sk.isEmpty() ? null : sk.peek();
			final StackEntry e = new StackEntry();
			e.uuid = uuid;
			e.activityClass = intentClazz;
			e.extra = incomingExtra;
			e.view = flayout;
			e.title = title;
			sk.push(e);
			if (e.view != null) {
				e.view.setVisibility(View.VISIBLE);
				e.view.setFocusableInTouchMode(true);
				((ViewGroup)e.view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			}
			if (f != null) {
				f.view.setVisibility(View.GONE);
			}
			currentPanel().addView(e.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			e.view.requestFocus();
			refreshUi();
		}
	}

	/**
	 * Starts a normal, not embedded, activity from this host, so the result arrives at this
	 * group's onActivityResult and is routed from there.
	 */
	@Override
	public void startPageForResult(ResultForwarder requester, Intent intent, int requestCode) {
		final ForwardRequest fr = new ForwardRequest();
		fr.forwarder = requester;
		fr.intent = intent;
		fr.requestCode = requestCode;
		pendingForward = fr;
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Never pops the root: with one or zero entries nothing happens. With size 3, popToIndex(2)
	 * removes only the top.
	 */
	@Override
	public void popOne() {
		Stack<StackEntry> sk = getPageStack();
		final int size = sk.size();
		if (size > 1) {
			popToIndex(size - 1);
		}
	}
	
	/**
	 * A tab button first switches currentTab, which may start that tab's root page into its panel,
	 * then clears all selections and shows only that tab's panel. The close button finishes the
	 * whole host; the other two pop to root or pop one page through the global host.
	 */
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.wy_tab) {
			onTabChanged("app");
			appTabButton.setSelected(false);
			myWiYunTabButton.setSelected(false);
			wiYunTabButton.setSelected(false);
			appPanel.setVisibility(View.VISIBLE);
			myWiYunPanel.setVisibility(View.GONE);
			wiYunPanel.setVisibility(View.GONE);
			v.setSelected(true);
		} else if (id == R.id.wy_tab2) {
			onTabChanged("my_wiyun");
			appTabButton.setSelected(false);
			myWiYunTabButton.setSelected(false);
			wiYunTabButton.setSelected(false);
			appPanel.setVisibility(View.GONE);
			myWiYunPanel.setVisibility(View.VISIBLE);
			wiYunPanel.setVisibility(View.GONE);
			v.setSelected(true);
		} else if (id == R.id.wy_tab3) {
			onTabChanged("wiyun");
			appTabButton.setSelected(false);
			myWiYunTabButton.setSelected(false);
			wiYunTabButton.setSelected(false);
			appPanel.setVisibility(View.GONE);
			myWiYunPanel.setVisibility(View.GONE);
			wiYunPanel.setVisibility(View.VISIBLE);
			v.setSelected(true);
		} else if (id == R.id.wy_button) {
			finish();
		} else if (id == R.id.wy_button2) {
			WiGame.activityHost.popToRoot();
		} else if (id == R.id.wy_button3) {
			WiGame.activityHost.popOne();
		}
	}
	
	/**
	 * Starts a tab's root page the first time the tab is shown, except while restoring, because
	 * onRestoreInstanceState rebuilds the stacks itself.
	 */
	@Override
	public void onTabChanged(String tabId) {
		currentTab = tabId;
		
		final Stack<StackEntry> sk = getPageStack();
		if ("app".equals(tabId)) {
			if (sk.isEmpty() && !restoringState) {
				startPage(Dashboard.class, null);
			}
		} else if ("my_wiyun".equals(tabId)) {
			if (sk.isEmpty() && !restoringState) {
				startPage(MyWiYun.class, null);
			}
			
			// Refreshes the user only when logged in, on the root page, and more than 60000 ms
			// (one minute) after WiGame.lastUserRefreshTime.
			if (WiGame.isLoggedIn() && System.currentTimeMillis() - WiGame.lastUserRefreshTime > 60000L && isRootStack()) {
				ChallengeApi.getUser(WiGame.getCurrentUserId());
			}
		} else if ("wiyun".equals(tabId)) {
			if (sk.isEmpty() && !restoringState) {
				startPage(WiYun.class, null);
			}
		}
		
	    // Only reads the stored visibility slots; refreshUi recomputes them after pushes and pops.
	    updateBannerBar();
	    updateTitleBar();
	    updateTitleText();
	    if (WiGame.isLoggedIn()) {
	        titleSwitcher.refresh();
	    }
	}

	/**
	 * The result goes to the last requester whatever requestCode arrives, and the request is then
	 * dropped, so each request is answered at most once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (pendingForward != null) {
			pendingForward.forwarder.onActivityResult(requestCode, resultCode, data);
			pendingForward = null;
		}
	}

	/**
	 * Back pops one page while the tab has more than one; on the root page the default handling
	 * applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			final Stack<StackEntry> sk = getPageStack();
			if (sk.size() > 1) {
				popToIndex(sk.size() - 1);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * restoringState is set before initViews, so its first tab click leaves the stacks empty for
	 * onRestoreInstanceState. Android requires the no-title feature to be requested before
	 * setContentView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(WiGame.screenOrientation);
		
		if (savedInstanceState != null) {
			restoringState = true;
			WiGame.restoreState(savedInstanceState);
			WiGame.attachHome(this);
		}
		
		if (WiGame.fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wy_activity_home);
		
		initState();
		initViews();
	}
	
	/**
	 * Runs after onRestoreInstanceState; a pending action runs on the first start only, since the
	 * restored stacks already hold its page. When logged out, the progress bar shows, the two WiYun
	 * tabs stay disabled and a login starts.
	 */
	@Override
	protected void onPostCreate(Bundle icicle) {
		super.onPostCreate(icicle);
		
		if (offline) {
			myWiYunTabButton.setEnabled(false);
			wiYunTabButton.setEnabled(false);
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(R.string.wy_label_offline);
			progressBar.setVisibility(View.GONE);
			titleSwitcher.refresh();
		} else {
			if (!WiGame.isLoggedIn()) {
				statusText.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				myWiYunTabButton.setEnabled(false);
				wiYunTabButton.setEnabled(false);
				ChallengeApi.login(WiGame.getCurrentUserId());
			} else {
				statusText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				titleSwitcher.refresh();
			}
		}
		
		if (!TextUtils.isEmpty(WiGame.getAdResId()) || WiGame.isAdTestMode()) {
			adView.setResId(WiGame.getAdResId());
			adView.setTestMode(WiGame.isAdTestMode());
			adView.setBackgroundColor(WiGame.getAdBackgroundColor());
			adView.setTextColor(WiGame.getAdTextColor());
			// The ad request is deferred 3000 ms after setup.
			adView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					adView.requestAd();
				}
			}, 3000);
		}
		
		if (icicle == null) {
			handlePendingAction();
		}
	}

	/**
	 * Static views and maps are nulled so the static helpers stop touching this instance. After
	 * this, pushAppStack and popAppStack do nothing and peekAppStack returns "".
	 */
	@Override
	protected void onDestroy() {
		bannerBar = null;
		titleBar = null;
		titleView = null;
		titleSwitcher.release();
		titleSwitcher = null;
		appStacks.clear();
		appStacks = null;
		adView.setListener(null);
		pageStacks.clear();
		pendingForward = null;
		unregisterReceiver(loginReceiver);
		EventBus.getInstance().removeFilter(this);
		WiGame.onActivityDestroyed();
		super.onDestroy();
	}
	
	/**
	 * All three items are in group 1, which onPrepareOptionsMenu shows only when logged in.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(1, 1, Menu.NONE, R.string.wy_option_item_search_user).setIcon(
				R.drawable.wy_menu_search_user);
		menu.add(1, 2, Menu.NONE, R.string.wy_option_item_my_friends).setIcon(
				R.drawable.wy_menu_my_friends);
		menu.add(1, 3, Menu.NONE, R.string.wy_option_item_exit).setIcon(
				R.drawable.wy_menu_exit);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.setGroupVisible(1, WiGame.isLoggedIn());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			openSearch();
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

	/**
	 * contextActivity serves one selection only and is then cleared, so later selections get the
	 * default handling until it is set again.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;
		if (contextActivity != null) {
			ret = contextActivity.onContextItemSelected(item);
			contextActivity = null;
		} else {
			ret =super.onContextItemSelected(item);
		}
		return ret;
	}

	/**
	 * Saves each tab's stack from the root upward as "<tab>_stack_depth", "<tab>_<i>_class" and
	 * "<tab>_<i>_extra". Example: an "app" stack of Dashboard plus one page writes
	 * app_stack_depth=2, then app_0_* and app_1_*. The pending forwarder itself is not saved, only
	 * its code ("prc") and intent ("pri").
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("current_tab_id", currentTab);
		
		for (Map.Entry<String, Stack<StackEntry>> st : pageStacks.entrySet()) {
			final Stack<StackEntry> sk = st.getValue();
			final String tabId = st.getKey();
			final int n = sk.size();
			outState.putInt(tabId + "_" + "stack_depth", n);
			for (int i = 0; i < n; ++i) {
				final String prefix = tabId + "_" + i + "_";
				final StackEntry e = sk.get(i);
				outState.putSerializable(prefix + "class", e.activityClass);
				outState.putParcelable(prefix + "extra", e.extra);
			}
		}
		
		if (pendingForward != null) {
			outState.putInt("prc", pendingForward.requestCode);
			outState.putParcelable("pri", pendingForward.intent);
		}
		
		WiGame.saveState(outState);
	}

	/**
	 * Points currentTab at each tab in turn and replays its saved pages through startPage, so each
	 * lands in the right panel and stack. A tab with no saved depth reads 0 and stays empty. Then
	 * clicks the saved tab, defaulting to "app", which starts a root page if that tab is empty.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoringState = false;
		
		for (String tabId : new String[] { "app", "my_wiyun", "wiyun" }) {
			currentTab = tabId;
			int md = savedInstanceState.getInt(tabId + "_" + "stack_depth");
			for (int i = 0; i < md; ++i) {
				String prefix = tabId + "_" + i + "_";
				startPage((Class<?>)savedInstanceState.getSerializable(prefix + "class"),
						(Intent) savedInstanceState.getParcelable(prefix + "extra"));
			}
		}
		
		// The forwarder is bound again to the current child activity if it can take results, since
		// only the request code and intent were saved.
		Activity activity = getCurrentActivity();
		if (activity instanceof ResultForwarder) {
			Intent i = (Intent) savedInstanceState.getParcelable("pri");
			if (i != null) {
				int rc = savedInstanceState.getInt("prc");
				pendingForward = new ForwardRequest();
				pendingForward.intent = i;
				pendingForward.requestCode = rc;
				pendingForward.forwarder = (ResultForwarder) activity;
			}
		}
		
		String tabId = savedInstanceState.getString("current_tab_id");
		if ("my_wiyun".equals(tabId)) {
			onClick(myWiYunTabButton);
		} else if ("wiyun".equals(tabId)) {
			onClick(wiYunTabButton);
		} else {
			onClick(appTabButton);
		}
	}

	/**
	 * Handles only requestCode 15 for the signed-in user. Each pending count above zero adds one
	 * formatted hint, so when all counts are zero the switcher gets an empty array.
	 */
	@Override
	public void filter(ApiResponse event) {
		switch (event.requestCode) {
		case 15:
			String uuid = event.getExtra("user_id");
			if (!event.failed && TextUtils.equals(WiGame.getCurrentUserId(), uuid)) {
				final List<String> info = new ArrayList<String>();
				
				User u = (User)event.data;
				int c = u.getPendingFriendCount();
				if (c > 0) {
					info.add(String.format(getString(R.string.wy_label_my_friends_hint2), c));
				}
				
				c = u.getPendingSharingCount();
				if (c > 0) {
					info.add(String.format(getString(R.string.wy_label_my_games_hint2), c));
				}
				
				c = u.getUnreadMessageCount();
				if (c > 0) {
					info.add(String.format(getString(R.string.wy_label_my_message_hint2), c));
				}
				
				c = u.getNoticeCount();
				if (c > 0) {
					info.add(String.format(getString(R.string.wy_label_system_notice_hint2), c));
				}
				
				if (titleSwitcher != null) {
					titleSwitcher.setHints(info.toArray(new String[info.size()]));
				}
			}
			
			break;
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Finds the topmost entry whose class is the child's class. Index 0 closes the whole host; any
	 * other index pops that entry and everything above it. Example: [Dashboard, A, B] with A
	 * finishing gives index 1, so B and A are destroyed. A class not on the current tab's stack is
	 * ignored.
	 */
	@Override
	public void finishFromChild(Activity child) {
		Stack<StackEntry> sk = getPageStack();
		final int size = sk.size();
		int childIndex = -1;
		for (int i = size - 1; i >= 0; --i) {
			StackEntry se = sk.get(i);
			if (se.activityClass == child.getClass()) {
				childIndex = i;
				break;
			}
		}
		
		if (childIndex != -1) {
			if (childIndex == 0) {
				finish();
			} else {
				popToIndex(childIndex);
			}
		}
	}

	/**
	 * An empty stack also counts as root.
	 */
	protected boolean isRootStack() {
		Stack<StackEntry> sk = getPageStack();
		return sk.size() <= 1;
	}
	
	/**
	 * The ad banner is shown only for a logged-in user.
	 */
	@Override
	public void onAdLoaded() {
		if (WiGame.isLoggedIn()) {
			ImageLoader.rewind(titleBar, cloudBanner, adBanner);
		}
	}
	
	@Override
	public void onAdLoadFailed() {
	}

	@Override
	public void onAdClicked() {
	}

	@Override
	public void onExitButtonClicked() {
	}
}
