/*
 * Shows a grid of dashboard entries and opens the matching page when an enabled entry is tapped.
 * The entries start out from AppCache. When an app id was passed, they are replaced by the visible
 * items from display options requested in onPostCreate and delivered on the EventBus. Grid cells
 * are rebuilt from menuItems and the current login state, so the grid is refreshed both when
 * options arrive and when the login state changes. onDestroy undoes setup by detaching the
 * adapter, hiding the overlay, unsubscribing and resetting the app name set in readExtras.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.DisplayOptions;

/**
 * Show to the user a list of items that constitute the dashboard.
 *
 */
public class Dashboard extends Activity implements AdapterView.OnItemClickListener, EventListener {
    private FrameLayout contentView;
    private GridView grid;
    private String appId;
    private String appName;
    /**
     * Item codes in grid order. Codes 1 to 6 pick the label, icon, enabled rule and target page in
     * getView and onItemClick; other codes match no case in either method.
     */
    private int[] menuItems;

    private void readExtras() {
        Intent extras = getIntent();
        appId = extras.getStringExtra("app_id");
        appName = extras.getStringExtra("app_name");
        // The initial entries come from AppCache and are replaced once display options for appId
        // arrive.
        menuItems = AppCache.getDashboardItems();
        EventBus.getInstance().addHandler(this);

        // A null or empty extra is passed on as an empty app name rather than null.
        if (TextUtils.isEmpty(appName)) {
            WiGame.setAppName("");
        } else {
            WiGame.setAppName(appName);
        }
    }

    private void initViews() {
        contentView = (FrameLayout) findViewById(android.R.id.content);
        grid = (GridView) findViewById(R.id.wy_grid);
        grid.setOnItemClickListener(this);
        grid.setAdapter(new GridAdapter());
    }

    /**
     * Asks the grid to rebuild its cells; getView rereads menuItems and the login state on every
     * rebuild.
     */
    private void refreshGrid() {
        BaseAdapter adapter = (BaseAdapter) grid.getAdapter();

        if (adapter != null) {
            ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        case 7: // login state changed
            // Only the enabled state of cells depends on login, so a redraw is enough to reflect
            // the change.
            runOnUiThread(new Runnable() {
                public void run() {
                    refreshGrid();
                }
            });
            break;
        case 9: { // dashboard options loaded
            // Responses tagged with a different "app_id" extra are ignored, so only this
            // dashboard's own options request affects it.
            String appId = response.getExtra("app_id");

            if (TextUtils.equals(appId, Dashboard.this.appId)) {
                // A failed options request shows the message from response.data and closes the
                // dashboard.
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Dashboard.this, (String) response.data, Toast.LENGTH_SHORT).show();

                            finish();
                        }
                    });
                } else {
                    // menuItems is assigned inside the UI runnable, the same thread on which
                    // getCount and getView read it.
                    final DisplayOptions ops = (DisplayOptions) response.data;

                    runOnUiThread(new Runnable() {
                        public void run() {
                            menuItems = ops.getVisibleItems();
                            // Hides the overlay shown in onPostCreate.
                            ImageLoader.hideLoading(contentView);
                            refreshGrid();
                        }
                    });
                }
            }
            break;
        }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_dashboard);

        readExtras();

        initViews();
    }

    @Override
    protected void onDestroy() {
        grid.setAdapter(null);

        ImageLoader.hideLoading(contentView);

        EventBus.getInstance().removeHandler(this);

        WiGame.resetAppName();

        super.onDestroy();
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Switches on the item code at the tapped position, not on the position itself. A disabled
        // cell is ignored because v.isEnabled reflects the rule set for that code in getView.
        switch (menuItems[position]) {
        case 1: {
            if (v.isEnabled()) {
                Intent extras = new Intent();
                // The app id is forwarded only when present, so without one the page is opened
                // with an empty intent.
                if (!TextUtils.isEmpty(appId)) {
                    extras.putExtra("app_id", appId);
                }
                WiGame.activityHost.startPage(LeaderboardList.class, extras);
            }
            break;
        }
        case 2: {
            if (v.isEnabled()) {
                Intent extras = new Intent();
                if (!TextUtils.isEmpty(appId)) {
                    extras.putExtra("app_id", appId);
                }
                WiGame.activityHost.startPage(AchievementList.class, extras);
            }
            break;
        }
        case 3: {
            if (v.isEnabled()) {
                Intent extras = new Intent();
                if (!TextUtils.isEmpty(appId)) {
                    extras.putExtra("app_id", appId);
                }
                WiGame.activityHost.startPage(ChallengeList.class, extras);
            }
            break;
        }
        case 4: {
            if (v.isEnabled()) {
                Intent extras = new Intent();
                if (!TextUtils.isEmpty(appId)) {
                    extras.putExtra("app_id", appId);
                }
                WiGame.activityHost.startPage(TopicList.class, extras);
            }
            break;
        }
        case 5: {
            if (v.isEnabled()) {
                Intent extras = new Intent();
                if (!TextUtils.isEmpty(appId)) {
                    extras.putExtra("app_id", appId);
                }
                WiGame.activityHost.startPage(WhoIsPlaying.class, extras);
            }
            break;
        }
        case 6: {
            if (v.isEnabled()) {
                Intent extras = new Intent();
                if (!TextUtils.isEmpty(appId)) {
                    extras.putExtra("app_id", appId);
                    // The fan club page also receives the app name, but only together with an app
                    // id.
                    extras.putExtra("app_name", appName);
                }
                WiGame.activityHost.startPage(FanClub.class, extras);
            }
            break;
        }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate, so contentView is already set for the overlay. Options are
        // requested only for a specific app; without an app id the AppCache items remain and no
        // overlay appears.
        if (!TextUtils.isEmpty(appId)) {
            ImageLoader.showLoading(contentView);
            ChallengeApi.getDisplayOptions(appId);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    private final class GridAdapter extends BaseAdapter {
        public GridAdapter() {
        }

        public int getCount() {
            return menuItems.length;
        }

        public Object getItem(int position) {
            return null;
        }

        /**
         * Ids are plain positions; onItemClick looks up the code in menuItems by position.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater li = LayoutInflater.from(Dashboard.this);
                convertView = li.inflate(R.layout.wy_grid_item_dashboard, null);
            }

            TextView tv = (TextView) convertView;
            // Reset to enabled because a recycled cell may still carry another entry's disabled
            // state; each case then applies its own rule.
            tv.setEnabled(true);
            boolean loggedIn = WiGame.isLoggedIn();
            boolean loggingIn = WiGame.isLoggingIn();

            switch (menuItems[position]) {
            case 1: {
                tv.setText(R.string.wy_item_leaderboard);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
                        R.drawable.wy_icon_leaderboard), null, null);

                // Leaderboard and achievements stay usable while logged out and are disabled only
                // during a login in progress, whereas codes 3 to 6 require being logged in.
                tv.setEnabled(!loggingIn);
                break;
            }
            case 2: {
                tv.setText(R.string.wy_item_achievement);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
                        R.drawable.wy_icon_achievement), null, null);

                tv.setEnabled(!loggingIn);
                break;
            }
            case 3: {
                tv.setText(R.string.wy_item_challenge);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                        .getDrawable(R.drawable.wy_icon_challenge), null, null);

                tv.setEnabled(loggedIn);
                break;
            }
            case 4: {
                tv.setText(R.string.wy_item_discussion);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
                        R.drawable.wy_icon_discussion), null, null);

                tv.setEnabled(loggedIn);
                break;
            }
            case 5: {
                tv.setText(R.string.wy_item_who_is_playing);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
                        R.drawable.wy_icon_who_is_playing), null, null);

                tv.setEnabled(loggedIn);
                break;
            }
            case 6: {
                tv.setText(R.string.wy_item_fan_club);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
                        R.drawable.wy_icon_fan_club), null, null);

                tv.setEnabled(loggedIn);
                break;
            }
            }

            return convertView;
        }
    }
}
