/*
 * Lists users near the device's location, fetched from the server 25 at a time. onPostCreate sends
 * the first request only when WiGame reports a location, and handle accepts a reply only when its
 * requestId matches the latest request, then appends the users and records the server's total. The
 * adapter draws one row per neighbor plus a trailing load-more row, or a single help row when the
 * list is empty, whose text depends on whether a location is available. Clicking a neighbor opens
 * UserDashboard and clicking the load-more row fetches the next page. Avatars are cached in
 * bitmapCache and redrawn on image-downloaded broadcasts, and onDestroy unregisters and recycles
 * them.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NeighborList extends ListActivity implements EventListener {
    /**
     * Passed to ImageLoader.loadBitmap on each neighbor-row bind and emptied by recycleBitmaps in
     * onDestroy.
     */
    Map<String, Bitmap> bitmapCache;
    /**
     * Id of the latest getNeighbors call; replies with any other id are ignored by handle.
     */
    private long requestId;
    private int totalCount;
    private FrameLayout contentArea;
    private List<User> neighbors;

    // 1: neighbor row, 2: load-more row, 3: help row shown when there are no neighbors
    private int getRowType(int position) {
        // Example: with 2 neighbors, positions 0 and 1 are type 1 and position 2 is type 2; with
        // none, position 0 is type 3.
        return neighbors.isEmpty() ? 3 : position < neighbors.size() ? 1 : 2;
    }

    private void init() {
        neighbors = new ArrayList<User>();
        bitmapCache = new HashMap<String, Bitmap>();

        IntentFilter filterImg = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filterImg);

        EventBus.getInstance().addHandler(this);
    }

    private Object getRowItem(int position) {
        // The empty-list text tells apart "no neighbors found" from "location unknown", the case
        // where onPostCreate sent no request.
        return neighbors.isEmpty() ? getString(WiGame.isLocationAvailable() ? R.string.wy_label_no_neighbors : R.string.wy_label_cannot_locate_myself)
               : position < neighbors.size() ? neighbors.get(position) : null;
    }

    private void initViews() {
        // The activity's root content frame is the host for the loading indicator.
        contentArea = (FrameLayout) findViewById(android.R.id.content);
        setListAdapter(new NeighborAdapter());
    }

    final void refreshAdapter() {
        ListAdapter a = getListAdapter();
        if (a != null) {
            ((BaseAdapter) a).notifyDataSetChanged();
        }
    }

    private void recycleBitmaps() {
        Collection<Bitmap> bmps = bitmapCache.values();
        for (Bitmap b : bmps) {
            if ((b != null) && !b.isRecycled()) {
                b.recycle();
            }
        }
        bitmapCache.clear();
    }

    private void loadMore() {
        // The current size is the next offset, and the new requestId replaces the old one so only
        // this reply is accepted.
        if (neighbors.size() < totalCount) {
            ImageLoader.showLoading(contentArea);
            requestId = ChallengeApi.getNeighbors(WiGame.getLatitude(), WiGame.getLongitude(),
                                    neighbors.size(), 25);
        }
    }

    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        case 22: // neighbors fetched
            // The id check drops replies to any request other than the latest.
            if (response.requestId == requestId) {
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(NeighborList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    // totalCount is assigned on the calling thread, while the append and redraw
                    // are posted to the UI thread.
                    totalCount = response.totalCount;

                    // Unchecked cast; on success data is expected to hold the page of User
                    // objects.
                    final List<User> invites = (List<User>) response.data;

                    runOnUiThread(new Runnable() {
                        public void run() {
                            neighbors.addAll(invites);
                            refreshAdapter();
                            ImageLoader.hideLoading(contentArea);
                        }
                    });
                }
            }

            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_neighbor_list);
        init();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached first, so no row binds a bitmap after recycleBitmaps runs at the
        // end.
        setListAdapter(null);

        ImageLoader.hideLoading(contentArea);

        unregisterReceiver(imageReceiver);

        EventBus.getInstance().removeHandler(this);

        recycleBitmaps();

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The help row (type 3) has no case here, so a click on it does nothing.
        switch (getRowType(position)) {
        case 1:
            User u = (User) getRowItem(position);
            Intent i = new Intent();
            i.putExtra("user_id", u.getUserId());
            i.putExtra("username", u.getUsername());
            // UserDashboard gets the neighbor's id, name and avatar URL as extras.
            i.putExtra("avatar_url", u.getAvatarUrl());
            WiGame.activityHost.startPage(UserDashboard.class, i);
            break;
        case 2:
            loadMore();
            break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Without a location no request is sent, totalCount stays 0, and the list shows only the
        // help row.
        if (WiGame.isLocationAvailable()) {
            ImageLoader.showLoading(contentArea);
            requestId = ChallengeApi.getNeighbors(WiGame.getLatitude(), WiGame.getLongitude(),
                                    0, 25);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Each image-downloaded broadcast redraws the list, so visible rows call loadBitmap again.
     */
    private final BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAdapter();
        }
    };

    private final class NeighborAdapter extends BaseAdapter {
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getRowType(position)) {
            case 1:
                return getNeighborView(convertView, parent, (User) getRowItem(position));
            case 2:
                return getLoadHintView(convertView, parent);
            case 3:
                return getHelpView(convertView, parent, (String) getRowItem(position));
            default:
                throw new IllegalArgumentException("unknown tag");
            }
        }

        public int getCount() {
            // Always one more row than neighbors: the load-more row, or the help row when the list
            // is empty.
            return neighbors.size() + 1;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        private View getLoadHintView(View convertView, ViewGroup parent) {
            View view;
            NeighborViewHolder holder;

            // A recycled view is reused only when its holder's viewType matches; otherwise a fresh
            // load-hint layout is inflated.
            if (convertView == null
                    || ((NeighborViewHolder) convertView.getTag()).viewType != 2) {
                LayoutInflater inflater = LayoutInflater.from(NeighborList.this);
                view = inflater.inflate(R.layout.wy_list_item_load_hint, null);

                // Creates a ViewHolder and store references to the two children views
                holder = new NeighborViewHolder();
                holder.viewType = 2;
                holder.name = (TextView) view.findViewById(R.id.wy_text);
                holder.badgeView = (TextView) view.findViewById(R.id.wy_text2);

                view.setTag(holder);
            } else {
                view = convertView;
            }

            // Bind the data efficiently with the holder.
            holder = (NeighborViewHolder) view.getTag();

            if (neighbors.size() < totalCount) {
                // Example: with totalCount 40 and 25 loaded the hint offers 15; with 0 loaded it
                // offers 25.
                int n = Math.min(totalCount - neighbors.size(), 25);
                holder.name.setText(String.format(
                                         getString(R.string.wy_label_load_next_x_more), n));
            } else {
                holder.name.setText(R.string.wy_label_no_more_to_load);
            }

            holder.badgeView.setText(String.format(getString(R.string.wy_label_showing_x_of_y),
                                                   neighbors.size(), totalCount));

            return view;
        }

        private View getHelpView(View convertView, ViewGroup parent, String title) {
            View view;
            NeighborViewHolder holder;

            if (convertView == null
                    || ((NeighborViewHolder) convertView.getTag()).viewType != 3) {
                LayoutInflater inflater = LayoutInflater.from(NeighborList.this);
                view = inflater.inflate(R.layout.wy_list_item_help, null);

                // Creates a ViewHolder and store a reference to the text view
                holder = new NeighborViewHolder();
                holder.viewType = 3;
                holder.name = (TextView) view.findViewById(R.id.wy_text);

                view.setTag(holder);
            } else {
                view = convertView;
            }

            // Bind the data efficiently with the holder.
            holder = (NeighborViewHolder) view.getTag();

            holder.name.setText(title);

            return view;
        }

        private View getNeighborView(View convertView, ViewGroup parent, User neighbor) {
            View view;
            NeighborViewHolder holder;

            // Same reuse rule as the other rows: a holder of another viewType forces a fresh
            // neighbor layout.
            if (convertView == null || ((NeighborViewHolder) convertView.getTag()).viewType != 1) {
                LayoutInflater inflater = LayoutInflater.from(NeighborList.this);
                view = inflater.inflate(R.layout.wy_list_item_neighbor, null);

                // Creates a ViewHolder and store references to the children views
                holder = new NeighborViewHolder();
                holder.viewType = 1;
                holder.name = (TextView) view.findViewById(R.id.wy_text);
                holder.badgeView = (TextView) view.findViewById(R.id.wy_text2);
                holder.lastPlayed = (TextView) view.findViewById(R.id.wy_text3);
                holder.distance = (TextView) view.findViewById(R.id.wy_text4);
                holder.score = (TextView) view.findViewById(R.id.wy_text5);
                holder.icon = (ImageView) view.findViewById(R.id.wy_image);
                holder.avatar = (ImageView) view.findViewById(R.id.wy_image2);

                view.setTag(holder);
            } else {
                view = convertView;
            }

            // Bind the data efficiently with the holder.
            holder = (NeighborViewHolder) view.getTag();

            holder.name.setText(neighbor.getUsername());
            // The badge appears only when getState() is 1; the same test chooses the "now" or
            // "recently" distance text below.
            holder.badgeView.setVisibility(neighbor.getState() == 1 ? View.VISIBLE : View.GONE);
            // The last-played line is hidden when the app name is empty, so no blank formatted
            // text is shown.
            if (TextUtils.isEmpty(neighbor.getLastAppName())) {
                holder.lastPlayed.setVisibility(View.GONE);
            } else {
                holder.lastPlayed.setVisibility(View.VISIBLE);
                holder.lastPlayed.setText(
                    String.format(getString(R.string.wy_label_last_played_x), neighbor.getLastAppName()));
            }
            if (WiGame.isLocationAvailable()) {
                boolean now = neighbor.getState() == 1;
                // The distance is computed fresh on each bind from the device's current
                // coordinates and the neighbor's stored ones, then passed to the format string as
                // a double.
                double dist = ImageLoader.getDistance(WiGame.getLatitude(), WiGame.getLongitude(),
                                       neighbor.getLatitude(), neighbor.getLongitude());
                holder.distance.setVisibility(View.VISIBLE);
                holder.distance.setText(String.format(now ? getString(R.string.wy_label_now_from_me_x_kilometers)
                                                      : getString(R.string.wy_label_recently_from_me_x_kilometers), dist));
            } else {
                holder.distance.setVisibility(View.GONE);
            }
            // The point value is shown as plain decimal text.
            holder.score.setText(String.valueOf(neighbor.getPoint()));
            holder.icon.setImageResource(ImageLoader.getPlatformIcon(neighbor.getPlatform()));
            // The cache map is handed over on each bind; the row is drawn again after the next
            // image-downloaded broadcast.
            holder.avatar.setImageBitmap(ImageLoader.loadBitmap(NeighborList.this,
                                                bitmapCache, false, "p_", neighbor.getUserId(), neighbor.getAvatarUrl()));

            return view;
        }
    }

    /**
     * viewType records which of the three row layouts a recycled view holds, and the fields a
     * layout lacks stay null.
     */
    private static final class NeighborViewHolder {
        int viewType;
        TextView name;
        TextView badgeView;
        TextView lastPlayed;
        TextView distance;
        TextView score;
        ImageView icon;
        ImageView avatar;
    }
}
