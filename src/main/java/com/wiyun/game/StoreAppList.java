/*
 * Shows one catalog of game apps, chosen by the "catalog" intent extra, as a paged list ending in
 * a load-more row. onPostCreate requests the first page of 25 from ChallengeApi. Each response
 * reaching handle appends apps, updates totalCount and refreshes AppAdapter. Tapping an app opens
 * AppDetail with its id and name; tapping the last row asks for the next page, starting at the
 * current size. Image broadcasts redraw rows, and onDestroy releases the receiver, bus handler and
 * bitmaps set up in initData.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.wiyun.game.model.GameApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for displaying a catalog of game apps.
 * 
 * This Activity has 1 list views.
 */
public class StoreAppList extends ListActivity implements EventListener {
    /**
     * Icon bitmaps passed to ImageLoader.loadBitmap under the "app_" prefix. They are recycled and
     * the map is cleared in onDestroy.
     */
    Map<String, Bitmap> bitmaps;
    private String catalog;
    private List<GameApp> apps;
    /**
     * The catalog size reported by the server, taken from each successful response. It is 0 until
     * the first response, so until then loadMore does nothing and the load-more row reads as
     * having no more to load.
     */
    private int totalCount;
    private FrameLayout contentArea;

    /**
     * Positions inside apps are app rows (1); the one extra position, equal to apps.size(), is the
     * load-more row (2). For example, with 25 apps, positions 0 to 24 are apps and 25 is
     * load-more.
     */
    private int getCellType(int position) {
        return position < apps.size() ? 1 : 2;
    }

    private void initData() {
        catalog = getIntent().getStringExtra("catalog");
        // Maps known catalog keys to a title. An unknown or missing key leaves the title unchanged
        // and is still sent to getApps as it is.
        if ("featured".equals(catalog)) {
            setTitle(R.string.wy_item_featured_games);
        } else if ("friend".equals(catalog)) {
            setTitle(R.string.wy_item_my_friends_games);
        } else if ("popular".equals(catalog)) {
            setTitle(R.string.wy_item_most_popular);
        } else if ("recommended".equals(catalog)) {
            setTitle(R.string.wy_item_recently_added);
        } else if ("developer".equals(catalog)) {
            setTitle(R.string.wy_item_developer_apps);
        } else if ("five".equals(catalog)) {
            setTitle(R.string.wy_item_wiyun_five);
        }
        apps = new ArrayList<GameApp>();
        bitmaps = new HashMap<String, Bitmap>();
        final IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventBus.getInstance().addHandler(this);
    }

    private Object getItemAt(int position) {
        // Returns null for the load-more position; callers cast the result only when getCellType
        // returns 1.
        return position < apps.size() ? apps.get(position) : null;
    }

    private void initViews() {
        // The progress overlay is drawn over wy_center_area rather than over the whole content
        // view.
        contentArea = (FrameLayout) findViewById(R.id.wy_center_area);
        setListAdapter(new AppAdapter());
    }

    private void recycleBitmaps() {
        for (Bitmap bm : bitmaps.values()) {
            if (bm != null && !bm.isRecycled()) bm.recycle();
        }
        bitmaps.clear();
    }

    final void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    private void loadMore() {
        // Requests the next page only while fewer apps are loaded than totalCount, using
        // apps.size() as the offset. For example, totalCount 60 with 25 loaded calls
        // getApps(catalog, 25, 25). No request id is kept, so handle accepts any response with
        // code 69; while a page is loading (the overlay shows) a second tap asks for nothing.
        if (totalCount > apps.size() && !ImageLoader.isLoading(contentArea)) {
            ImageLoader.showLoading(contentArea);
            ChallengeApi.getApps(catalog, apps.size(), 25);
        }
    }

    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        case 69:
            // Any failure, including one on a later page, closes the screen after showing the
            // message in response.data.
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(StoreAppList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                @SuppressWarnings("unchecked")
                final List<GameApp> newApps = (List<GameApp>) response.data;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The data changes on the UI thread, just before the list is told.
                        totalCount = response.totalCount;
                        apps.addAll(newApps);
                        refreshList();
                        ImageLoader.hideLoading(contentArea);
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_store_app_list);

        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Detaches the adapter first so refreshList does nothing afterwards. Then the
        // registrations are released, and the bitmaps are recycled last, once no row can draw
        // them.
        setListAdapter(null);
        ImageLoader.hideLoading(contentArea);
        unregisterReceiver(imageReceiver);
        EventBus.getInstance().removeHandler(this);
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // App rows open the detail screen with app_id and app_name extras; the load-more row calls
        // loadMore.
        switch (getCellType(position)) {
        case 1:
            final GameApp app = (GameApp) getItemAt(position);
            final Intent intent = new Intent();
            intent.putExtra("app_id", app.getAppId());
            intent.putExtra("app_name", app.getName());
            WiGame.activityHost.startPage(AppDetail.class, intent);
            break;
        case 2:
            loadMore();
            break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ImageLoader.showLoading(contentArea);
        // First page: offset 0 and 25 items, under the overlay that handle hides.
        ChallengeApi.getApps(catalog, 0, 25);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    private static final class StoreAppViewHolder {
        int viewType;
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
    }

    private final class AppAdapter extends BaseAdapter {
        private View bindAppView(View view, ViewGroup parent, GameApp app) {
            // A recycled view is reused only if it was inflated as an app row, so a load-more view
            // is never rebound as an app.
            if (view == null || ((StoreAppViewHolder) view.getTag()).viewType != 1) {
                final LayoutInflater li = LayoutInflater.from(StoreAppList.this);
                view = li.inflate(R.layout.wy_list_item_app_style2, null);

                StoreAppViewHolder vh = new StoreAppViewHolder();
                vh.viewType = 1;
                vh.titleView = (TextView) view.findViewById(R.id.wy_text);
                vh.subtitleView = (TextView) view.findViewById(R.id.wy_text2);
                vh.iconView = (ImageView) view.findViewById(R.id.wy_image2);
                view.setTag(vh);
            }

            final StoreAppViewHolder vh = (StoreAppViewHolder) view.getTag();
            vh.titleView.setText(app.getName());
            // The subtitle appears only for a positive mark count, formatted into the marked-by
            // label.
            if (app.getMarkCount() > 0) {
                vh.subtitleView.setVisibility(View.VISIBLE);
                vh.subtitleView.setText(String.format(StoreAppList.this.getString(R.string.wy_label_marked_by_x_users),
                        app.getMarkCount()));
            } else {
                vh.subtitleView.setVisibility(View.GONE);
            }
            vh.iconView.setImageBitmap(ImageLoader.loadBitmap(StoreAppList.this, bitmaps, false, "app_", app.getAppId(), app.getIconUrl()));

            return view;
        }

        private View bindLoadMoreView(View view, ViewGroup parent) {
            if (view == null || ((StoreAppViewHolder) view.getTag()).viewType != 2) {
                final LayoutInflater li = LayoutInflater.from(StoreAppList.this);
                view = li.inflate(R.layout.wy_list_item_load_hint, null);

                StoreAppViewHolder vh = new StoreAppViewHolder();
                vh.viewType = 2;
                vh.titleView = (TextView) view.findViewById(R.id.wy_text);
                vh.subtitleView = (TextView) view.findViewById(R.id.wy_text2);
                view.setTag(vh);
            }

            final StoreAppViewHolder vh = (StoreAppViewHolder) view.getTag();
            // The label gives the size of the next page, capped at 25. For example, totalCount 60
            // with 50 loaded gives min(10, 25) = 10. With nothing left it reads no-more, and the
            // subtitle always shows loaded of total.
            if (apps.size() < totalCount) {
                final int nextSize = Math.min(totalCount - apps.size(), 25);
                vh.titleView.setText(String.format(StoreAppList.this.getString(R.string.wy_label_load_next_x_more),
                        nextSize));
            } else {
                vh.titleView.setText(R.string.wy_label_no_more_to_load);
            }
            vh.subtitleView.setText(String.format(StoreAppList.this.getString(R.string.wy_label_showing_x_of_y), apps
                    .size(), totalCount));

            return view;
        }

        @Override
        public int getCount() {
            // The "five" catalog has no load-more row, so its count is exactly apps.size(); every
            // other catalog adds one row.
            return "five".equals(catalog) ? apps.size() : apps.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Always null; getItemAt supplies the row data instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int tag = getCellType(position);
            View ret = null;
            switch (tag) {
            case 1: {
                final GameApp app = (GameApp) StoreAppList.this.getItemAt(position);
                ret = bindAppView(convertView, parent, app);
            }
                break;
            case 2:
                ret = bindLoadMoreView(convertView, parent);
                break;
            default:
                throw new IllegalArgumentException("unknown tag");
            }
            return ret;
        }
    }
}
