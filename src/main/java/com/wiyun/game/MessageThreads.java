/*
 * Shows the current user's message conversations as a list that is fetched from the server 25 at a
 * time. onPostCreate requests the first page, and handle appends each returned page to threads and
 * records the total the server reports. The adapter draws one row per thread plus one trailing
 * row, which is a load-more hint, or a help row when no threads are loaded. Clicking a thread
 * opens MessageList for that user, the trailing row loads the next page, and the help row opens
 * FriendList. Avatar bitmaps live in bitmapCache, and the list redraws on each image-downloaded
 * broadcast; onDestroy undoes the three registrations made in init and recycles the cached
 * bitmaps.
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
import com.wiyun.game.event.ButtonStateListener;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.Conversation;
import com.wiyun.game.c.TimeFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the list screen and as a listener on the shared EventBus: handle receives thread-page
 * results (request code 62) and filter receives mark-as-read results (request code 64).
 */
public class MessageThreads extends ListActivity implements ButtonStateListener, EventListener {
    /**
     * Passed to ImageLoader.loadBitmap on every thread-row bind and emptied by recycleBitmaps in
     * onDestroy.
     */
    Map<String, Bitmap> bitmapCache;
    private TimeFormatter timeFormatter;
    private FrameLayout contentArea;
    /**
     * Total reported by the last successful fetch; it stays 0 until the first reply arrives, so
     * loadMore does nothing before then.
     */
    private int totalCount;
    private List<Conversation> threads;

    // 1: thread row, 2: load-more row, 3: help row shown when there are no threads
    private int getRowType(int position) {
        // Example: with 3 threads, positions 0 to 2 are type 1 and position 3, the extra row from
        // getCount, is type 2; with no threads, the single position 0 is type 3.
        return threads.isEmpty() ? 3 : position < threads.size() ? 1 : 2;
    }

    private Conversation findThreadByUserId(String userId) {
        for (Conversation t : threads) {
            // The first match is returned, and null comes back when no loaded thread has that user
            // id.
            if (t.getUserId().equals(userId)) {
                return t;
            }
        }

        return null;
    }

    private void init() {
        threads = new ArrayList<Conversation>();
        bitmapCache = new HashMap<String, Bitmap>();
        timeFormatter = new TimeFormatter(true);

        IntentFilter filterImg = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        // Registered before the adapter exists; refreshAdapter skips the redraw while the adapter
        // is null.
        registerReceiver(imageReceiver, filterImg);

        // The casts name which listener role each registration uses, and onDestroy must remove
        // both with the same casts.
        EventBus.getInstance().addHandler((EventListener) this);
        EventBus.getInstance().addFilter((ButtonStateListener) this);
    }

    private Object getRowItem(int position) {
        // Mirrors getRowType: the help string for an empty list, the Conversation inside the list,
        // and null for the load-more row, so callers cast only after checking the row type.
        return threads.isEmpty() ? getString(R.string.wy_label_no_threads)
               : position < threads.size() ? threads.get(position) : null;
    }

    private void initViews() {
        contentArea = (FrameLayout) findViewById(R.id.wy_center_area);
        setListAdapter(new ThreadAdapter());
    }

    /**
     * Called from UI-thread runnables and the broadcast receiver; the null check covers the time
     * after onDestroy has detached the adapter.
     */
    final void refreshAdapter() {
        ListAdapter a = getListAdapter();
        if (a != null) {
            ((BaseAdapter) a).notifyDataSetChanged();
        }
    }

    private void recycleBitmaps() {
        Collection<Bitmap> bmps = bitmapCache.values();
        // Each bitmap is recycled once; entries that are null or already recycled are skipped
        // before the map is cleared.
        for (Bitmap b : bmps) {
            if ((b != null) && !b.isRecycled()) {
                b.recycle();
            }
        }
        bitmapCache.clear();
    }

    private void loadMore() {
        // The current size is the next offset: with 25 of 60 threads loaded, this asks for offset
        // 25 and up to 25 more.
        if (totalCount > threads.size()) {
            ImageLoader.showLoading(contentArea);
            ChallengeApi.fetchMessageThreads(threads.size(), 25);
        }
    }

    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        // Every list change happens inside runOnUiThread, so it is safe for this callback to
        // arrive off the UI thread.
        case 62: // message threads fetched
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // On failure data carries the message that is toasted before the screen
                        // closes.
                        Toast.makeText(MessageThreads.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                // Unchecked cast; on success data is expected to hold the page of Conversation
                // objects.
                final List<Conversation> newThreads = (List<Conversation>) response.data;

                runOnUiThread(new Runnable() {
                    public void run() {
                        // The total and the new rows are set together on the UI thread, so the
                        // load-more row never shows one without the other.
                        totalCount = response.totalCount;
                        threads.addAll(newThreads);
                        ImageLoader.hideLoading(contentArea);
                        refreshAdapter();
                    }
                });
            }

            break;
        }
    }

    @Override
    public void filter(ApiResponse r) {
        switch (r.requestCode) {
        case 64: // messages of a thread marked as read
            if (!r.failed) {
                // The reply names the conversation partner in the user_id extra; a missing or
                // empty id leaves the list untouched.
                String userId = r.getExtra("user_id");
                if (!TextUtils.isEmpty(userId)) {
                    Conversation t = findThreadByUserId(userId);
                    if (t != null) {
                        // The unread count is cleared on the calling thread, while only the redraw
                        // is posted to the UI thread.
                        t.setUnreadCount(0);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                refreshAdapter();
                            }
                        });
                    }
                }
            }

            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_message_threads);
        // init must run before initViews because the adapter reads threads as soon as it is
        // attached.
        init();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached first, so the list stops binding rows before the bitmaps are
        // recycled at the end.
        setListAdapter(null);

        ImageLoader.hideLoading(contentArea);

        unregisterReceiver(imageReceiver);

        EventBus.getInstance().removeHandler((EventListener) this);
        EventBus.getInstance().removeFilter((ButtonStateListener) this);

        recycleBitmaps();

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getRowType(position)) {
        case 1:
            Conversation t = (Conversation) getRowItem(position);
            Intent i = new Intent();
            // MessageList gets the partner's id, name and avatar URL as extras.
            i.putExtra("user_id", t.getUserId());
            i.putExtra("username", t.getUsername());
            i.putExtra("avatar", t.getAvatarUrl());
            WiGame.activityHost.startPage(MessageList.class, i);
            break;
        case 2:
            loadMore();
            break;
        case 3:
            Intent i2 = new Intent();
            // The help row opens the current user's own friend list.
            i2.putExtra("user_id", WiGame.getCurrentUserId());
            i2.putExtra("username", WiGame.getCurrentUser().getUsername());
            WiGame.activityHost.startPage(FriendList.class, i2);
            break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ImageLoader.showLoading(contentArea);
        // Runs after onCreate, so contentArea is already set for the loading indicator; offset 0
        // asks for the first 25 threads.
        ChallengeApi.fetchMessageThreads(0, 25);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false turns off the search request on this screen.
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

    private final class ThreadAdapter extends BaseAdapter {
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getRowType(position)) {
            case 1:
                return getThreadView(convertView, parent, (Conversation) getRowItem(position));
            case 2:
                return getLoadHintView(convertView, parent);
            case 3:
                return getHelpView(convertView, parent, (String) getRowItem(position));
            default:
                throw new IllegalArgumentException("unknown tag");
            }
        }

        public int getCount() {
            // Always one more row than threads: the load-more row, or the help row when the list
            // is empty.
            return threads.size() + 1;
        }

        public Object getItem(int position) {
            // Row data is read through getRowItem instead of this method.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        private View getLoadHintView(View convertView, ViewGroup parent) {
            View view;
            ThreadViewHolder holder;

            // A recycled view is reused only when its holder's viewType matches; otherwise a fresh
            // load-hint layout is inflated.
            if (convertView == null
                    || ((ThreadViewHolder) convertView.getTag()).viewType != 2) {
                LayoutInflater inflater = LayoutInflater.from(MessageThreads.this);
                view = inflater.inflate(R.layout.wy_list_item_load_hint, null);

                // Creates a ViewHolder and store references to the two children views
                holder = new ThreadViewHolder();
                holder.viewType = 2;
                holder.title = (TextView) view.findViewById(R.id.wy_text);
                holder.subtitle = (TextView) view.findViewById(R.id.wy_text2);

                view.setTag(holder);
            } else {
                view = convertView;
            }

            // Bind the data efficiently with the holder.
            holder = (ThreadViewHolder) view.getTag();

            if (threads.size() < totalCount) {
                // Example: with totalCount 60 and 50 loaded the hint offers 10; with 20 loaded it
                // offers the page limit of 25.
                int n = Math.min(totalCount - threads.size(), 25);
                holder.title.setText(String.format(
                                         getString(R.string.wy_label_load_next_x_more), n));
            } else {
                holder.title.setText(R.string.wy_label_no_more_to_load);
            }

            // The second line always shows loaded versus total, e.g. 25 and 60.
            holder.subtitle.setText(String.format(getString(R.string.wy_label_showing_x_of_y),
                                                  threads.size(), totalCount));

            return view;
        }

        private View getHelpView(View convertView, ViewGroup parent, String title) {
            View view;
            ThreadViewHolder holder;

            if (convertView == null
                    || ((ThreadViewHolder) convertView.getTag()).viewType != 3) {
                LayoutInflater inflater = LayoutInflater.from(MessageThreads.this);
                view = inflater.inflate(R.layout.wy_list_item_clickable_help, null);

                // Creates a ViewHolder and store a reference to the text view
                holder = new ThreadViewHolder();
                holder.viewType = 3;
                holder.title = (TextView) view.findViewById(R.id.wy_text);

                view.setTag(holder);
            } else {
                view = convertView;
            }

            // Bind the data efficiently with the holder.
            holder = (ThreadViewHolder) view.getTag();

            holder.title.setText(title);

            return view;
        }

        private View getThreadView(View convertView, ViewGroup parent, Conversation t) {
            View view;
            ThreadViewHolder holder;

            if (convertView == null
                    || ((ThreadViewHolder) convertView.getTag()).viewType != 1) {
                LayoutInflater inflater = LayoutInflater.from(MessageThreads.this);
                view = inflater.inflate(R.layout.wy_list_item_thread, null);

                // Creates a ViewHolder and store references to the children views
                holder = new ThreadViewHolder();
                holder.viewType = 1;
                holder.title = (TextView) view.findViewById(R.id.wy_text);
                holder.subtitle = (TextView) view.findViewById(R.id.wy_text2);
                holder.detail = (TextView) view.findViewById(R.id.wy_text3);
                holder.image = (ImageView) view.findViewById(R.id.wy_image);
                holder.thumbnail = (ImageView) view.findViewById(R.id.wy_image2);

                view.setTag(holder);
            } else {
                view = convertView;
            }

            // Bind the data efficiently with the holder.
            holder = (ThreadViewHolder) view.getTag();

            holder.title.setText(t.getUsername());
            holder.subtitle.setText(timeFormatter.formatRelativeTime(MessageThreads.this, t.getLastSentTime()));
            holder.detail.setText(t.getLastMessage());
            // INVISIBLE keeps the marker's space, so rows stay aligned whether or not they have
            // unread messages.
            holder.image.setVisibility(t.getUnreadCount() > 0 ? View.VISIBLE : View.INVISIBLE);
            // The cache map is handed over on each bind; the row is drawn again after the next
            // image-downloaded broadcast.
            holder.thumbnail.setImageBitmap(ImageLoader.loadBitmap(MessageThreads.this,
                                                   bitmapCache, false, "p_", t.getUserId(), t.getAvatarUrl()));

            return view;
        }
    }

    /**
     * viewType records which of the three row layouts a recycled view holds, and unused fields
     * stay null for the simpler layouts.
     */
    private static final class ThreadViewHolder {
        int viewType;
        TextView title;
        TextView subtitle;
        TextView detail;
        ImageView image;
        ImageView thumbnail;
    }
}
