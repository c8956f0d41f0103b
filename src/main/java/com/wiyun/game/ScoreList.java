/*
 * Shows one leaderboard's scores, either from the local score database when the player is not
 * logged in or from the server when logged in. In offline mode a background thread queries the
 * database, and a SimpleCursorAdapter binds each row through setViewValue. In online mode
 * reloadScores sends a score page request and a my-score request through ChallengeApi; handle
 * collects the answers arriving on the EventBus into shared fields that ScoreListAdapter reads.
 * Two groups of tab buttons choose the scope (everyone, friends, nearby) and the period, and any
 * change starts a fresh reload. Request ids and a pending-answer counter make the list refresh
 * only once every answer to the latest request has arrived.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.LeaderboardScore;
import com.wiyun.game.model.User;
import com.wiyun.game.c.TimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for every tab, the row binder for cached rows and the event
 * listener for API responses; initFields registers it with the receiver and the event bus, and
 * onDestroy undoes both.
 */
public class ScoreList extends ListActivity implements View.OnClickListener,
        SimpleCursorAdapter.ViewBinder, EventListener {
    private Button tabAll;
    private Button tabFriends;
    private Button tabNearby;
    private Button tabAllTime;
    private Button tabDaily;
    private Button tabWeekly;
    private Button tabMonthly;
    /**
     * Row holding both tab groups; it is shown in online mode and hidden in offline mode, where
     * only the cached scores are listed.
     */
    View tabBar;
    /**
     * The android.R.id.content frame, which hosts the loading overlay that ImageLoader shows and
     * hides.
     */
    private FrameLayout tabContainer;
    /**
     * Taken from the "app_id" extra; when it is empty, scores are shown through
     * WiGame.formatScore, otherwise as the plain number.
     */
    private String appId;
    private String leaderboardId;
    /**
     * One-letter period code ("A", "D", "W" or "M") sent with every query; it starts at "D" to
     * match the daily tab selected in findViews.
     */
    private String period;
    // 1 = offline (cached scores), 2 = online, 3 = not decided yet
    private int mode;
    /**
     * Online scores in rank order; handle appends each page and ranks it, so the list size is also
     * the offset of the next page.
     */
    private List<LeaderboardScore> scores;
    /**
     * The player's own online score, or null until it arrives or when its request failed; while it
     * is set the list gains a header and a row above the other scores.
     */
    private LeaderboardScore myScore;
    /**
     * Number of scores the server reports for the current query; loadMoreScores and the load hint
     * compare it with scores.size().
     */
    private int totalCount;
    /**
     * Answers still awaited for the latest reload or page load; refreshIfDone redraws the list and
     * hides the overlay only when this reaches zero.
     */
    private int pendingRequests;
    /**
     * Id of the latest score page request; handle ignores answers that carry any other id, so
     * answers to earlier requests are dropped.
     */
    private long scoreRequestId;
    /**
     * Id of the latest my-score request, checked the same way as scoreRequestId.
     */
    private long myScoreRequestId;
    private TimeFormatter dateFormatter;
    /**
     * Gets image download and login broadcasts; it is registered in initFields and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver resultReceiver = new ScoreReceiver(this);
    /**
     * Avatar bitmaps by key, filled through ImageLoader.loadBitmap and recycled by recycleBitmaps.
     */
    Map<String, android.graphics.Bitmap> bitmapCache;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The window feature has to be requested before setContentView, because the platform
        // refuses feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_score_list);
        initFields();
        findViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The mode is chosen here, after the views exist. Logged in gives online mode with tabs,
        // and not logged in gives offline mode without tabs.
        if (WiGame.isLoggedIn()) {
            setMode(2);
            tabBar.setVisibility(View.VISIBLE);
            reloadScores();
        } else if (WiGame.isLoggingIn()) {
            // Mode stays 3 and no query starts here; the overlay is hidden later by refreshIfDone,
            // showCachedScores or onDestroy.
            ImageLoader.showLoading(tabContainer);
        } else {
            setMode(1);
            tabBar.setVisibility(View.GONE);
            reloadScores();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the cached cursor before the adapter is dropped. The receiver and the event
        // handler are removed to match initFields, and the bitmaps are recycled after the adapter
        // is detached.
        clearCursor();
        setListAdapter(null);
        ImageLoader.hideLoading(tabContainer);
        unregisterReceiver(resultReceiver);
        EventBus.getInstance().removeHandler(this);
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Only score rows (type 2) and the load hint (type 3) react. Headers, and every cached row
        // (type 0) in offline mode, fall through without action.
        switch (getViewType(position)) {
            case 2:
                LeaderboardScore s = (LeaderboardScore) getItemAt(position);
                // The my-score row is found by identity and opens the dashboard with the current
                // user's data from WiGame, not with the score's own fields.
                if (s == myScore) {
                    User me = WiGame.getCurrentUser();
                    openUserDashboard(me.getUserId(), me.getUsername(), me.getAvatarUrl());
                } else {
                    openUserDashboard(s.getUserId(), s.getUsername(), s.getAvatarUrl());
                }
                break;
            case 3:
                loadMoreScores();
                break;
        }
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // "_id" is mapped onto R.id.wy_panel, so this runs once per cached row with the panel view
        // and fills all of its children itself; returning true stops SimpleCursorAdapter from
        // binding on its own. Each cached row shows the current user's avatar and name, and the
        // rank is the cursor position plus one, so the third row reads "3. name".
        TextView username = (TextView) view.findViewById(R.id.wy_text);
        TextView distance = (TextView) view.findViewById(R.id.wy_text2);
        TextView achievedTime = (TextView) view.findViewById(R.id.wy_text3);
        TextView highestScore = (TextView) view.findViewById(R.id.wy_text4);
        TextView flag = (TextView) view.findViewById(R.id.wy_text5);
        ImageView avatar = (ImageView) view.findViewById(R.id.wy_image);
        ImageView chart = (ImageView) view.findViewById(R.id.wy_image3);

        avatar.setImageBitmap(ImageLoader.loadBitmap(this, bitmapCache, false, "p_", WiGame.getCurrentUserId(),
                null));
        String me = WiGame.getCurrentUser().getUsername();
        // Falls back to the localized "me" label when the current user has no name.
        if (TextUtils.isEmpty(me)) {
            me = getString(R.string.wy_label_me);
        }
        username.setText((cursor.getPosition() + 1) + ". " + me);
        distance.setVisibility(View.GONE);
        // Column 4 of the cursor holds the time the score was achieved and column 3 the score
        // itself.
        achievedTime.setText(String.format(getString(R.string.wy_label_achieved_at_x), dateFormatter.formatRelativeTime(
                this, cursor.getLong(4))));
        highestScore.setText(TextUtils.isEmpty(appId) ? WiGame.formatScore(cursor.getInt(3)) :
                String.valueOf(cursor.getInt(3)));
        flag.setVisibility(View.GONE);
        chart.setVisibility(View.GONE);
        return true;
    }

    @Override
    public void handle(final ApiResponse response) {
        // Code 11 carries a page of scores as a list, and code 12 carries the player's own score.
        switch (response.requestCode) {
            case 11: {
                // the list's data changes on the UI thread, where the list reads it, and only for
                // the request asked for last, which a tab change there may have replaced meanwhile
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.requestId == scoreRequestId) {
                            if (!response.failed) {
                                List<LeaderboardScore> scores = (List<LeaderboardScore>) response.data;
                                // Ranks continue after the rows already held: with 25 rows loaded,
                                // the new page is ranked 26, 27 and so on.
                                int rank = ScoreList.this.scores.size() + 1;
                                for (LeaderboardScore score : scores) {
                                    score.setRank(rank++);
                                }
                                ScoreList.this.scores.addAll(scores);
                                totalCount = response.totalCount;
                            }
                            // The counter also goes down on failure, so refreshIfDone can still
                            // redraw the list and hide the overlay.
                            pendingRequests--;
                            refreshIfDone();
                        }
                    }
                });
                break;
            }
            case 12: {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.requestId == myScoreRequestId) {
                            if (!response.failed) {
                                // Setting myScore adds two rows at the top of the layout, but the
                                // list redraws only once refreshIfDone sees no answers pending.
                                myScore = (LeaderboardScore) response.data;
                            }
                            pendingRequests--;
                            refreshIfDone();
                        }
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.wy_tab:
            case R.id.wy_tab2:
            case R.id.wy_tab3: {
                // Only a click on an unselected tab changes anything; the three scope tabs form
                // one group with a single selection.
                if (!v.isSelected()) {
                    tabAll.setSelected(false);
                    tabFriends.setSelected(false);
                    tabNearby.setSelected(false);
                    v.setSelected(true);
                    reloadScores();
                }
                break;
            }
            case R.id.wy_tab4:
            case R.id.wy_tab5:
            case R.id.wy_tab6:
            case R.id.wy_tab7: {
                if (!v.isSelected()) {
                    tabAllTime.setSelected(false);
                    tabDaily.setSelected(false);
                    tabWeekly.setSelected(false);
                    tabMonthly.setSelected(false);
                    v.setSelected(true);

                    // The new period comes from whichever of the four period tabs is now selected.
                    if (tabAllTime.isSelected()) {
                        period = "A";
                    } else if (tabDaily.isSelected()) {
                        period = "D";
                    } else if (tabWeekly.isSelected()) {
                        period = "W";
                    } else if (tabMonthly.isSelected()) {
                        period = "M";
                    }
                    reloadScores();
                }
                break;
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Mode access goes through the activity's monitor, so a value set on one thread is seen by
     * reads on any other thread.
     */
    final synchronized int getMode() {
        return mode;
    }

    synchronized void setMode(int v) {
        mode = v;
    }

    private void initFields() {
        // The first query uses the daily period and the "all" scope selected in findViews. The
        // mode stays undecided (3) until onPostCreate.
        period = "D";
        scores = new ArrayList<LeaderboardScore>();
        bitmapCache = new HashMap<String, android.graphics.Bitmap>();
        dateFormatter = new TimeFormatter(false);
        setMode(3);

        Intent startIntent = getIntent();
        leaderboardId = startIntent.getStringExtra("leaderboard_id");
        appId = startIntent.getStringExtra("app_id");
        setTitle(startIntent.getStringExtra("leaderboard_name"));

        // The activity listens for image downloads and both login outcomes for its whole lifetime.
        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        filter.addAction("com.wiyun.game.LOGGED_IN");
        filter.addAction("com.wiyun.game.LOGIN_FAILED");
        registerReceiver(resultReceiver, filter);

        // From here on, API answers reach handle, possibly off the UI thread.
        EventBus.getInstance().addHandler(this);
    }

    private void findViews() {
        tabContainer = (FrameLayout) findViewById(android.R.id.content);
        tabBar = findViewById(R.id.wy_tab_bar);
        tabAll = (Button) findViewById(R.id.wy_tab);
        tabAll.setOnClickListener(this);
        // The initial selection, all scope and daily period, has to agree with period "D" set in
        // initFields.
        tabAll.setSelected(true);
        tabFriends = (Button) findViewById(R.id.wy_tab2);
        tabFriends.setOnClickListener(this);
        tabNearby = (Button) findViewById(R.id.wy_tab3);
        tabNearby.setOnClickListener(this);
        tabAllTime = (Button) findViewById(R.id.wy_tab4);
        tabAllTime.setOnClickListener(this);
        tabDaily = (Button) findViewById(R.id.wy_tab5);
        tabDaily.setOnClickListener(this);
        tabDaily.setSelected(true);
        tabWeekly = (Button) findViewById(R.id.wy_tab6);
        tabWeekly.setOnClickListener(this);
        tabMonthly = (Button) findViewById(R.id.wy_tab7);
        tabMonthly.setOnClickListener(this);
    }

    private void showCachedScores(Cursor cursor) {
        // Only "_id" is mapped, onto the row panel, so the view binder gets exactly one call per
        // row.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.wy_list_item_score, cursor,
                new String[]{"_id"}, new int[]{R.id.wy_panel});
        adapter.setViewBinder(this);
        setListAdapter(adapter);
        ImageLoader.hideLoading(tabContainer);
    }

    private void clearCursor() {
        ListAdapter adapter = getListAdapter();
        // changeCursor(null) closes the previous cursor; the online adapter is not a CursorAdapter
        // and is left alone.
        if (adapter instanceof CursorAdapter) {
            CursorAdapter cursorAdapter = (CursorAdapter) adapter;
            if (cursorAdapter != null) {
                cursorAdapter.changeCursor(null);
            }
        }
    }

    final void notifyListChanged() {
        ListAdapter adapter = getListAdapter();
        // Both adapters set on this list extend BaseAdapter, so the cast holds in either mode.
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    final void reloadScores() {
        ImageLoader.showLoading(tabContainer);

        // In offline mode the old cursor is closed first. The query runs on a low-priority daemon
        // thread so the UI thread does no database work, and the resulting cursor is handed back
        // to the UI thread.
        if (getMode() == 1) {
            clearCursor();

            Thread getCachedScoresThread = new Thread() {
                @Override
                public void run() {
                    // The database is closed right after the query, while the cursor it returned
                    // is used later on the UI thread.
                    AchievementDatabase.open(getFilesDir());
                    final Cursor cursor = AchievementDatabase.queryScores(leaderboardId, period);
                    AchievementDatabase.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCachedScores(cursor);
                        }
                    });
                }
            };
            getCachedScoresThread.setName("Cached Score Query Thread");
            getCachedScoresThread.setPriority(Thread.MIN_PRIORITY);
            getCachedScoresThread.setDaemon(true);
            getCachedScoresThread.start();
        } else {
            // In online mode all loaded state is reset and a fresh adapter is installed, so until
            // answers arrive the list shows just a header and the load hint; the avatars of the
            // old rows are recycled.
            myScore = null;
            scores.clear();
            totalCount = 0;
            setListAdapter(new ScoreListAdapter());
            recycleBitmaps();
            // Two answers are awaited: the score page and the player's own score.
            pendingRequests = 2;

            if (tabAll.isSelected()) {
                // The first page starts at offset 0 with 25 rows.
                scoreRequestId = ChallengeApi.listScores(appId, leaderboardId, period, 0,
                        25);
            } else if (tabFriends.isSelected()) {
                scoreRequestId = ChallengeApi.listFriendScores(appId, leaderboardId, period, 0,
                        25);
            } else if (tabNearby.isSelected()) {
                if (WiGame.isLocationEnabled() && WiGame.isLocationAvailable()) {
                    scoreRequestId = ChallengeApi.listNearbyScores(appId, leaderboardId, period, WiGame.getLatitude(),
                            WiGame.getLongitude(), 0, 25);
                } else {
                    // no scores are asked for, so no earlier answer may count as theirs
                    scoreRequestId = 0;
                    pendingRequests--;
                }
            }
            // The my-score request is sent on every online reload, even when no score page is
            // requested.
            myScoreRequestId = ChallengeApi.getMyScore(appId, leaderboardId, period);
        }
    }

    private void loadMoreScores() {
        // Runs only while the server has reported more rows than are loaded. With 25 of 60 loaded
        // it asks for offset 25 and 25 rows; only one answer is awaited because myScore is kept.
        if (scores.size() < totalCount) {
            ImageLoader.showLoading(tabContainer);
            int offset = scores.size();
            pendingRequests = 1;

            if (tabAll.isSelected()) {
                scoreRequestId = ChallengeApi.listScores(appId, leaderboardId, period, offset,
                        25);
            } else if (tabFriends.isSelected()) {
                scoreRequestId = ChallengeApi.listFriendScores(appId, leaderboardId, period, offset,
                        25);
            } else if (tabNearby.isSelected()) {
                scoreRequestId = ChallengeApi.listNearbyScores(appId, leaderboardId, period, WiGame.getLatitude(),
                        WiGame.getLongitude(), offset, 25);
            }
        }
    }

    private void openUserDashboard(String id, String username, String avatar) {
        Intent intent = new Intent();
        intent.putExtra("user_id", id);
        intent.putExtra("username", username);
        intent.putExtra("avatar_url", avatar);
        // Opens the user dashboard through the shared activity host, passing the id, name and
        // avatar URL as extras.
        WiGame.activityHost.startPage(UserDashboard.class, intent);
    }

    private void refreshIfDone() {
        // Both paths that lower pendingRequests end here, so the list redraws once per request
        // batch rather than once per answer.
        if (pendingRequests == 0) {
            notifyListChanged();
            ImageLoader.hideLoading(tabContainer);
        }
    }

    private void recycleBitmaps() {
        // Recycles each bitmap that is not yet recycled, then empties the cache so later lookups
        // load again.
        for (Bitmap bitmap : bitmapCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
    }

    // 0 = cached row, 1 = header, 2 = score, 3 = load hint
    private int getViewType(int position) {
        int viewType;
        if (getMode() == 1) {
            viewType = 0;
        } else {
            // Without myScore the header is at 0, scores at 1 to n and the hint at n+1.
            if (myScore == null) {
                switch (position) {
                    case 0:
                        viewType = 1;
                        break;
                    default:
                        if (position - 1 < scores.size()) {
                            viewType = 2;
                        } else {
                            viewType = 3;
                        }
                        break;
                }
            } else {
                // With myScore the layout is: header at 0, own score at 1, second header at 2,
                // scores at 3 to n+2 and hint at n+3. With 25 scores, position 27 is the last
                // score and 28 the hint.
                switch (position) {
                    case 0:
                    case 2:
                        viewType = 1;
                        break;
                    case 1:
                        viewType = 2;
                        break;
                    default:
                        if (position - 3 < scores.size()) {
                            viewType = 2;
                        } else {
                            viewType = 3;
                        }
                        break;
                }
            }
        }
        return viewType;
    }

    /**
     * Uses the same position layout as getViewType. It returns header titles as strings and scores
     * as LeaderboardScore, and null for the hint and in offline mode.
     */
    private Object getItemAt(int position) {
        Object o;
        if (getMode() == 1) {
            o = null;
        } else {
            if (myScore == null) {
                switch (position) {
                    case 0:
                        o = getString(R.string.wy_label_everyone);
                        break;
                    default:
                        if (position - 1 < scores.size()) {
                            o = scores.get(position - 1);
                        } else {
                            o = null;
                        }
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        o = getString(R.string.wy_label_my_score);
                        break;
                    case 1:
                        o = myScore;
                        break;
                    case 2:
                        // The second header names friends on the friends tab and everyone on the
                        // other scope tabs.
                        o = tabFriends.isSelected() ? getString(R.string.wy_label_my_friends) : getString(R
                                .string.wy_label_everyone);
                        break;
                    default:
                        if (position - 3 < scores.size()) {
                            o = scores.get(position - 3);
                        } else {
                            o = null;
                        }
                        break;
                }
            }
        }
        return o;
    }

    /**
     * Serves the online list and reads scores, myScore and totalCount directly, so it must be
     * notified after they change.
     */
    private final class ScoreListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int cnt = 0;
            if (myScore != null) cnt += 2;
            // One header, the scores and the hint, plus two more rows when myScore is set: 25
            // scores with myScore give 29 rows.
            return cnt + (scores.size() + 1) + 1;
        }

        @Override
        public Object getItem(int position) {
            // Rows are looked up through getItemAt instead of getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Type 0 never gets here, because offline mode uses the cursor adapter instead.
            int viewType = getViewType(position);
            switch (viewType) {
                case 1:
                    return getHeaderView(convertView, parent, (String) getItemAt(position));
                case 2:
                    return getScoreView(convertView, parent, (LeaderboardScore) getItemAt(position));
                case 3:
                    return getLoadHintView(convertView, parent);
                default:
                    throw new IllegalArgumentException("unknown tag");
            }
        }

        private View getScoreView(View convertView, ViewGroup parent, LeaderboardScore score) {
            View view;
            // A recycled view is reused only when its holder says it was built for score rows,
            // since each row type has its own layout.
            if (convertView == null || ((ScoreViewHolder) convertView.getTag()).viewType != 2) {
                LayoutInflater inflater = LayoutInflater.from(ScoreList.this);
                view = inflater.inflate(R.layout.wy_list_item_score, null);
                ScoreViewHolder holder = new ScoreViewHolder();
                holder.viewType = 2;
                holder.nameText = (TextView) view.findViewById(R.id.wy_text);
                holder.rankText = (TextView) view.findViewById(R.id.wy_text2);
                holder.timeText = (TextView) view.findViewById(R.id.wy_text3);
                holder.scoreText = (TextView) view.findViewById(R.id.wy_text4);
                holder.extraText = (TextView) view.findViewById(R.id.wy_text5);
                holder.avatarImage = (ImageView) view.findViewById(R.id.wy_image);
                holder.medalImage = (ImageView) view.findViewById(R.id.wy_image2);
                holder.badgeImage = (ImageView) view.findViewById(R.id.wy_image3);
                holder.placeholderView = view.findViewById(R.id.wy_placeholder);
                view.setTag(holder);
            } else {
                view = convertView;
            }
            ScoreViewHolder holder = (ScoreViewHolder) view.getTag();
            int rank = score.getRank();
            String rankInText;
            String nameInText;
            // The top three ranks show a medal instead of a number. Other ranks hide the medal,
            // show a placeholder and put the rank before the name, so rank 7 reads "7. name".
            if (rank <= 3) {
                holder.medalImage.setVisibility(View.VISIBLE);
                holder.placeholderView.setVisibility(View.GONE);
                switch (rank) {
                    case 1:
                        holder.medalImage.setImageResource(R.drawable.wy_icon_medal_gold);
                        break;
                    case 2:
                        holder.medalImage.setImageResource(R.drawable.wy_icon_medal_silver);
                        break;
                    case 3:
                        holder.medalImage.setImageResource(R.drawable.wy_icon_medal_bronze);
                        break;
                }
                nameInText = score.getUsername();
                holder.nameText.setText(nameInText);
            } else {
                holder.medalImage.setVisibility(View.GONE);
                holder.placeholderView.setVisibility(View.VISIBLE);
                rankInText = score.getRank() + ".";
                nameInText = score.getUsername();
                holder.nameText.setText(rankInText + " " + nameInText);
            }
            // The distance line appears only on the nearby tab, for other players' scores, when
            // distances may be shown and the score has a location; otherwise height 0 collapses it
            // while leaving it visible.
            if (tabNearby.isSelected() && !WiGame.getCurrentUserId().equals(score.getUserId())
                    && WiGame.canShowDistance() && score.hasLocation()) {
                holder.rankText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.rankText.setText(String.format(getString(R.string.wy_label_achieved_from_x_kilometers),
                        ImageLoader.getDistance(WiGame.getLatitude(), WiGame.getLongitude(), score.getLatitude(),
                                score.getLongitude())));
            } else {
                holder.rankText.getLayoutParams().height = 0;
            }
            holder.timeText.setText(String.format(getString(R.string.wy_label_achieved_at_x),
                    dateFormatter.formatRelativeTime(ScoreList.this, score.getCreateTime())));
            holder.scoreText.setText(TextUtils.isEmpty(appId) ? WiGame.formatScore(score.getScore())
                    : String.valueOf(score.getScore()));
            // The extra label is shown only for scores whose status is 1.
            holder.extraText.setVisibility(score.getStatus() == 1 ? View.VISIBLE : View.GONE);
            // Loads the avatar by user id and URL through the shared cache.
            holder.avatarImage.setImageBitmap(ImageLoader.loadBitmap(ScoreList.this, bitmapCache, false, "p_",
                    score.getUserId(), score.getAvatarUrl()));
            return view;
        }

        private View getHeaderView(View convertView, ViewGroup parent, String title) {
            View view;
            if (convertView == null || ((ScoreViewHolder) convertView.getTag()).viewType != 1) {
                LayoutInflater inflater = LayoutInflater.from(ScoreList.this);
                view = inflater.inflate(R.layout.wy_list_item_header, null);
                ScoreViewHolder holder = new ScoreViewHolder();
                holder.viewType = 1;
                holder.nameText = (TextView) view.findViewById(R.id.wy_text);
                view.setTag(holder);
            } else {
                view = convertView;
            }
            ScoreViewHolder holder = (ScoreViewHolder) view.getTag();
            holder.nameText.setText(title);
            return view;
        }

        private View getLoadHintView(View convertView, ViewGroup parent) {
            View view;
            if (convertView == null || ((ScoreViewHolder) convertView.getTag()).viewType != 3) {
                LayoutInflater inflater = LayoutInflater.from(ScoreList.this);
                view = inflater.inflate(R.layout.wy_list_item_load_hint, null);
                ScoreViewHolder holder = new ScoreViewHolder();
                holder.viewType = 3;
                holder.nameText = (TextView) view.findViewById(R.id.wy_text);
                holder.rankText = (TextView) view.findViewById(R.id.wy_text2);
                view.setTag(holder);
            } else {
                view = convertView;
            }
            ScoreViewHolder holder = (ScoreViewHolder) view.getTag();
            // Offers the remaining count capped at one page: with 60 in total and 50 loaded it
            // offers 10, with 25 loaded it offers 25. When everything is loaded it says there is
            // nothing more.
            if (scores.size() < totalCount) {
                int nextCnt = Math.min(totalCount - scores.size(), 25);
                holder.nameText.setText(String.format(getString(R.string.wy_label_load_next_x_more),
                        nextCnt));
            } else {
                holder.nameText.setText(R.string.wy_label_no_more_to_load);
            }
            holder.rankText.setText(String.format(getString(R.string.wy_label_showing_x_of_y),
                    scores.size(), totalCount));
            return view;
        }
    }

    /**
     * One holder type serves all three row layouts; viewType records which layout built the view,
     * and only that layout's fields are set.
     */
    private static final class ScoreViewHolder {
        int viewType;
        TextView nameText;
        TextView rankText;
        TextView timeText;
        TextView scoreText;
        TextView extraText;
        ImageView medalImage;
        ImageView avatarImage;
        ImageView badgeImage;
        View placeholderView;
    }
}
