/*
 * Shows a player's achievements as a list. When logged in, the list is requested through ChallengeApi
 * in pages of 25; when not, it is taken from AppCache and marked from AchievementDatabase.
 * onCreate builds state and the adapter, and onPostCreate starts the first load. handle receives
 * pages through the EventBus, appends them to the shared achievements list and refreshes the list
 * on the UI thread. The adapter picks one of three row kinds from getViewType and reuses a row
 * only when its ViewHolder kind matches. onDestroy unregisters the receiver and handler and
 * recycles the cached icon bitmaps.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.Achievement;
import com.wiyun.game.c.TimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AchievementList extends ListActivity implements EventListener {
    /**
     * Child views cached for one recycled row. viewType holds the same 1/2/3 kind as getViewType,
     * so a convertView of a different kind is inflated anew instead of being reused with missing
     * fields.
     */
    private static final class ViewHolder {
        int viewType;
        TextView titleView;
        TextView subtitleView;
        TextView descriptionView;
        TextView pointsView;
        ImageView iconView;
        ImageView badgeView;
    }
    private String appId;
    private List<Achievement> achievements;
    /**
     * Icons returned by ImageLoader.loadBitmap for this screen. recycleBitmaps recycles and clears
     * them in onDestroy, so nothing may draw them afterwards.
     */
    Map<String, Bitmap> bitmapCache;

    /**
     * True when not logged in at creation and never changed afterwards. When true there is no
     * load-more row and tapping an achievement does nothing.
     */
    private boolean local;
    /**
     * Total count from the last successful page. It stays 0 until one arrives, so loadMore does
     * nothing before the first response.
     */
    private int total;
    private TimeFormatter formatter;
    
    private FrameLayout container;
    
    /**
     * Registered for com.wiyun.game.IMAGE_DOWNLOADED in initState and unregistered in onDestroy.
     */
    private BroadcastReceiver imageReceiver = new AchievementListImageReceiver(this);

    // 1 = achievement row, 2 = "load more" row, 3 = empty-list hint
    private int getViewType(int position) {
        // With 3 achievements, positions 0 to 2 give 1 and position 3 gives 2. With none, position
        // 0 gives 3, which matches the single row that getCount reports for an empty list.
        return achievements.isEmpty() ? 3 : position < achievements.size() ? 1 : 2;
    }
    
    /**
     * Runs from onCreate before setupList. The cached list is copied only when there is no app_id
     * extra and the user is logged out, so a logged-in user starts empty and waits for the first
     * page.
     */
    private void initState() {
        appId = getIntent().getStringExtra("app_id");
        achievements = new ArrayList<Achievement>();
        bitmapCache = new HashMap<String, Bitmap>();
        formatter = new TimeFormatter(true);
        local = !WiGame.isLoggedIn();
        if (TextUtils.isEmpty(appId) && AppCache.cachedAchievements != null && local) {
            achievements.addAll(AppCache.cachedAchievements);
        }
        
        final IntentFilter activityFilter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, activityFilter);
        
        EventBus.getInstance().addHandler(this);
    }
    
    /**
     * Returns the hint text when empty, the Achievement at a row position, or null for the
     * load-more row. Callers cast the result by getViewType, so both methods must keep the same
     * rules.
     */
    private Object getListItem(int position) {
        return achievements.isEmpty() ?            
            getString(R.string.wy_label_no_achievements) : position < achievements.size() ?
                    achievements.get(position) : null;
    }
    
    private void setupList() {
        // The content frame is the view passed to ImageLoader.showLoading and hideLoading
        // throughout this screen.
        container = (FrameLayout) findViewById(android.R.id.content);
        
        setListAdapter(new AchievementAdapter());
    }
    
    /**
     * The cast holds because setupList installs an AchievementAdapter. onDestroy sets the adapter
     * to null, so a refresh that arrives late is skipped.
     */
    final void refreshList() {
        final ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }
    
    private void recycleBitmaps() {
        for (final Bitmap b : bitmapCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        bitmapCache.clear();
    }
    
    /**
     * Requests the next 25 starting at the current size; for example, 25 loaded of 60 asks for
     * offset 25. Once everything is loaded, the tap does nothing and the row shows its no-more
     * text.
     */
    private void loadMore() {
        if (total > achievements.size()) {
            int offset = achievements.size();

            ImageLoader.showLoading(container);
            
            ChallengeApi.fetchAchievements(appId, offset, 25);
        }
    }
    
    /**
     * UI work is posted with runOnUiThread, so it runs on the main thread whichever thread
     * delivers the response. Only request code 39 is acted on.
     */
    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        case 39:
            // On failure, response.data is shown as a toast and the screen closes.
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AchievementList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                final List<Achievement> l = (List<Achievement>) response.data;
                // Pages are appended rather than replacing the list, so the size keeps matching
                // the offset that loadMore sends next.
                runOnUiThread(new Runnable() {
                    public void run() {
                        total = response.totalCount;
                        achievements.addAll(l);
                        refreshList();
                        
                        ImageLoader.hideLoading(container);
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_achievement_list);
        
        initState();
        setupList();
    }

    /**
     * The list is detached from its adapter before recycleBitmaps recycles the icons. The receiver
     * and EventBus handler are removed so that later broadcasts and responses no longer reach this
     * activity.
     */
    @Override
    protected void onDestroy() {
        setListAdapter(null);
        ImageLoader.hideLoading(container);
        unregisterReceiver(imageReceiver);
        
        EventBus.getInstance().removeHandler(this);
        
        recycleBitmaps();
        
        super.onDestroy();
    }

    /**
     * Only online achievement rows open AchievementAccomplishers, through the host stack with
     * app_id, achievement_id and achievement_name. The load-more row fetches the next page, and
     * the hint row ignores taps.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getViewType(position)) {
        case 1:
            if (!local) {
                final Achievement a = (Achievement) getListItem(position);
                final Intent intent = new Intent();
                intent.putExtra("app_id", appId);
                intent.putExtra("achievement_id", a.getId());
                intent.putExtra("achievement_name", a.getName());
                WiGame.activityHost.startPage(AchievementAccomplishers.class, intent);
            }
            break;
        case 2:
            loadMore();
            break;
        default:
            ;
        }
    }

    /**
     * The first load starts here, once the content view exists, so the loading indicator can be
     * shown on container. Online users request page 0 of 25; offline users have the copied cache
     * marked on a background thread.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        ImageLoader.showLoading(container);
        
        if (!local) {
            ChallengeApi.fetchAchievements(appId, 0, 25);
        } else {
            // marks the achievements already unlocked on this device
            final Thread t = new Thread() {
                @Override
                public void run() {
                    // Indexes the copied achievements by id so each database row is matched
                    // directly. Rows whose id is not in the cache are ignored.
                    final Map<String, Achievement> map = new HashMap<String, Achievement>();
                    for (final Achievement a : achievements) {
                        map.put(a.getId(), a);
                    }
                    Cursor c = null;
                    try {
                        c = AchievementDatabase.queryAchievements();
                        if (c.moveToFirst()) {
                            while (!c.isAfterLast()) {
                                // Column 1 is read as the achievement id and column 3 as the
                                // unlock time, so the query must keep that column order.
                                final String id = c.getString(1);
                                final Achievement a = map.get(id);
                                if (a != null) {
                                    a.setCompleted(true);
                                    a.setUnlockTime(c.getLong(3));
                                }
                                c.moveToNext();
                            }
                        }
                    } catch (final Exception e) {
                        ;
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                    
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshList();
                            
                            ImageLoader.hideLoading(container);
                        }
                    });
                }
            };
            t.setName("Local Achievement Loader");
            t.setPriority(Thread.MIN_PRIORITY);
            // A daemon at the lowest priority, so it does not hold up process exit and yields to
            // the UI thread.
            t.setDaemon(true);
            t.start();
        }
    }
    
    @Override
    public boolean onSearchRequested() {
        return false;
    }
    
    private final class AchievementAdapter extends BaseAdapter {
        /**
         * The title shows how many the next tap fetches, capped at 25; with 60 total and 50 loaded
         * it offers 10. The subtitle shows loaded out of total.
         */
        private View buildLoadHintView(View convertView, ViewGroup parent) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 2) {
                LayoutInflater inflater = LayoutInflater.from(AchievementList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_load_hint, null);
                final ViewHolder holder = new ViewHolder();
                holder.viewType = 2;
                holder.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);
                convertView.setTag(holder);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            if (achievements.size() < total) {
                int num = Math.min(total - achievements.size(), 25);
                holder.titleView.setText(String.format(
                        getString(R.string.wy_label_load_next_x_more), num));
            } else {
                holder.titleView.setText(R.string.wy_label_no_more_to_load);
            }
            holder.subtitleView.setText(String.format(
                    getString(R.string.wy_label_showing_x_of_y), achievements.size(), total));
            return convertView;
        }

        /**
         * Completed rows show the relative unlock time and the downloaded icon. Locked rows hide
         * the time line and show the lock drawable, and secret locked rows replace their
         * description with the secret text. The badge is hidden offline.
         */
        private View buildAchievementView(View convertView, ViewGroup parent, Achievement achievement) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 1) {
                LayoutInflater inflater = LayoutInflater.from(AchievementList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_achievement, null);
                final ViewHolder holder = new ViewHolder();
                holder.viewType = 1;
                holder.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.wy_text3);
                holder.pointsView = (TextView) convertView.findViewById(R.id.wy_text4);
                holder.iconView = (ImageView) convertView.findViewById(R.id.wy_image);
                holder.badgeView = (ImageView) convertView.findViewById(R.id.wy_image2);
                convertView.setTag(holder);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            if (achievement.isCompleted()) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(String.format(
                        getString(R.string.wy_label_achieved_at_x), 
                        formatter.formatRelativeTime(AchievementList.this, 
                                achievement.getUnlockTime())));
            } else {
                holder.titleView.setVisibility(View.GONE);
            }
            holder.subtitleView.setText(achievement.getName());
            if (achievement.isSecret() && !achievement.isCompleted()) {
                holder.descriptionView.setText(R.string.wy_label_secret_achievement_desc);
            } else {
                holder.descriptionView.setText(achievement.getDescription());
            }
            holder.pointsView.setText(String.valueOf(achievement.getPoint()));
            if (achievement.isCompleted()) {
                // The cache passed in belongs to this activity, so any bitmap stored there is
                // recycled in onDestroy.
                holder.iconView.setImageBitmap(ImageLoader.loadBitmap(
                        AchievementList.this, bitmapCache, false, 
                        "ach_", achievement.getId(), achievement.getIconUrl()));
            } else {
                holder.iconView.setImageResource(R.drawable.wy_icon_locked);
            }
            holder.badgeView.setVisibility(local ? View.GONE : View.VISIBLE);
            return convertView;
        }        

        private View buildHelpView(View convertView, ViewGroup parent, String s) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 3) {
                LayoutInflater inflater = LayoutInflater.from(AchievementList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_help, null);
                final ViewHolder holder = new ViewHolder();
                holder.viewType = 3;
                holder.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                convertView.setTag(holder);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.titleView.setText(s);
            return convertView;
        }
        
        @Override
        public int getCount() {
            // There is always at least one row, the hint when the list is empty. Online lists add
            // a trailing load-more row, so 25 achievements give 26 rows online and 25 offline.
            return achievements.isEmpty() ? 1 : achievements.size() + (local ? 0 : 1);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = null;
            switch (getViewType(position)) {
            case 1:
                ret = buildAchievementView(convertView, parent, (Achievement) getListItem(position));
                break;
            case 2:
                ret = buildLoadHintView(convertView, parent);
                break;
            case 3:
                ret = buildHelpView(convertView, parent, (String) getListItem(position));
                break;
            default:
                // getViewType returns only 1 to 3, so this throw is reached only if those codes
                // change.
                throw new IllegalArgumentException("unknown tag");
            }
            return ret;
        }
    }
}
