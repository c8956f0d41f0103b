/*
 * Shows the user's system notices in a paged list and lets them open a notice or clear one or all
 * of them. onPostCreate asks ChallengeApi for the first page of 25. Results come back through the
 * EventBus into handle, which drops any response whose requestId is not the latest and applies the
 * rest on the UI thread. NoticeAdapter draws one row per loaded notice plus one trailing row: a
 * "load more" hint, or a help message when nothing is loaded. A successful clear empties the list
 * and reloads from offset 0. The receiver and event handler registered in initData are removed in
 * onDestroy, where cached bitmaps are also recycled.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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
import com.wiyun.game.model.Notification;
import com.wiyun.game.c.TimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements EventListener so the EventBus can deliver API results to handle; the handler is added
 * in initData and removed in onDestroy.
 */
public class NoticeList extends ListActivity implements EventListener {

    /**
     * Row kinds returned by getItemViewType and stored in ViewHolder.type, so a recycled row is
     * reused only for the same kind.
     */
    private static final int VIEW_TYPE_SYSTEM_NOTICE = 1;
    private static final int VIEW_TYPE_LOAD_HINT = 2;
    private static final int VIEW_TYPE_HELP = 3;
    /**
     * Item ids for the long-press menu; onContextItemSelected dispatches on them.
     */
    private static final int CONTEXT_ITEM_CLEAR = Menu.FIRST;
    private static final int CONTEXT_ITEM_CLEAR_ALL = Menu.FIRST + 1;
    /**
     * Notices requested per page; the load hint also caps its "load next" count at this value.
     */
    private static final int PAGE_SIZE = 25;

    private FrameLayout loadingArea;

    /**
     * Pages loaded so far, in arrival order. handle appends to it and clears it only inside
     * runOnUiThread runnables, so adapter reads see a consistent list.
     */
    private List<Notification> notices;
    /**
     * Row index of the last long-pressed row, set in onCreateContextMenu and read by
     * markSelectedRead.
     */
    private int selectedPosition;
    private TimeFormatter formatter;
    /**
     * Total notice count reported with the last page; compared with notices.size() to decide
     * whether another page exists.
     */
    private int totalCount;
    /**
     * Id of the most recent request. Every new request overwrites it, and handle ignores responses
     * carrying any other id, so only the latest request's result is applied.
     */
    private long requestId;

    /**
     * Bitmaps handed to ImageLoader.loadBitmap for avatars and app icons; all are recycled and the
     * map emptied in onDestroy.
     */
    Map<String, Bitmap> bitmapCache;

    /**
     * Registered in initData for the image-downloaded broadcast and unregistered in onDestroy.
     */
    private BroadcastReceiver imageReceiver = new PlayersAndNoticesImageReceiver(this);

    /**
     * With no notices, every position is the help row. Otherwise positions below size are notices
     * and position size is the load hint. For example, with 3 notices positions 0–2 are notices
     * and 3 is the hint. getCount returns size + 1, so an empty list shows exactly one help row.
     */
    private int getItemViewType(int position) {
        return notices.isEmpty() ? VIEW_TYPE_HELP : (position < notices.size() ? VIEW_TYPE_SYSTEM_NOTICE
                                                                                : VIEW_TYPE_LOAD_HINT);
    }

    /**
     * Must run before initViews, because the adapter reads notices and formatter as soon as it is
     * attached.
     */
    private void initData() {
        notices = new ArrayList<Notification>();
        bitmapCache = new HashMap<String, Bitmap>();
        formatter = new TimeFormatter(true);

        IntentFilter f = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, f);

        EventBus.getInstance().addHandler(this);
    }

    /**
     * Mirrors getItemViewType: it returns the help text for an empty list, the Notification for a
     * notice row, and null for the load hint row.
     */
    private Object getItemAt(int position) {
        return notices.isEmpty() ? getString(R.string.wy_label_no_system_notices)
                                 : (position < notices.size() ? notices.get(position) : null);
    }

    /**
     * loadingArea is the overlay that ImageLoader.showLoading and hideLoading toggle around each
     * request. The context menu listener sends long-presses to onCreateContextMenu.
     */
    private void initViews() {
        loadingArea = (FrameLayout) findViewById(R.id.wy_center_area);

        getListView().setOnCreateContextMenuListener(this);

        setListAdapter(new NoticeAdapter());
    }

    /**
     * The adapter is null after onDestroy detaches it, so a late refresh does nothing.
     */
    final void refreshList() {
        ListAdapter a = getListAdapter();
        if (a != null) {
            ((BaseAdapter) a).notifyDataSetChanged();
        }
    }

    /**
     * Skips null entries and bitmaps already recycled, so recycle is called at most once per
     * bitmap.
     */
    private void recycleBitmaps() {
        for (Bitmap b : bitmapCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        bitmapCache.clear();
    }

    /**
     * The next page starts at the number already loaded. With 25 of 60 loaded it requests offset
     * 25, size 25. When everything is loaded, tapping the hint row does nothing.
     */
    private void loadNextPage() {
        if (totalCount > notices.size()) {
            ImageLoader.showLoading(loadingArea);
            requestId = ChallengeApi.getNotices(notices.size(), PAGE_SIZE);
        }
    }

    /**
     * Uses the position captured when the context menu opened, so the menu must have been built
     * first.
     */
    private void markSelectedRead() {
        Object item = getItemAt(selectedPosition);
        // the help and load hint rows carry no notice
        if (!(item instanceof Notification)) {
            return;
        }
        Notification n = (Notification) item;
        ImageLoader.showLoading(loadingArea);
        requestId = ChallengeApi.clearNotices(n.getNotificationId());
    }

    /**
     * Joins every loaded notice id with commas, then drops the trailing comma. Ids a, b and c
     * become "a,b,c". The menu offers this only when more than one notice is loaded.
     */
    private void markAllRead() {
        StringBuilder buf = new StringBuilder();
        for (Notification n : notices) {
            buf.append(n.getNotificationId()).append(',');
        }
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }
        ImageLoader.showLoading(loadingArea);
        requestId = ChallengeApi.clearNotices(buf.toString());
    }

    /**
     * May be called off the UI thread, so every change to notices, views or toasts is posted with
     * runOnUiThread. Case 66 treats data as a page of notices and case 67 as the result of a
     * clear. Both return early unless the response matches requestId.
     */
    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        case 66:
            if (response.requestId == requestId) {
                // A failed page load shows the error text carried in data and closes the screen.
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NoticeList.this, (String) response.data,
                                           Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    // totalCount is set here, before the page is appended on the UI thread. Until
                    // that runnable runs, the load hint may briefly compare the new total with the
                    // old size.
                    totalCount = response.totalCount;
                    @SuppressWarnings("unchecked")
                    final List<Notification> newMsgs = (List<Notification>) response.data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notices.addAll(newMsgs);
                            ImageLoader.hideLoading(loadingArea);
                            refreshList();
                        }
                    });
                }
            }
            break;
        case 67:
            if (response.requestId == requestId) {
                // A failed clear only shows the error and hides the overlay; the loaded list stays
                // as it was.
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NoticeList.this, (String) response.data,
                                           Toast.LENGTH_SHORT).show();
                            ImageLoader.hideLoading(loadingArea);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After a clear, discards every loaded page and requests page one
                            // again, so the list shows only what the server still holds. requestId
                            // is replaced inside the runnable, so only that reload's response is
                            // accepted.
                            totalCount = 0;
                            notices.clear();
                            refreshList();
                            ImageLoader.showLoading(loadingArea);
                            requestId = ChallengeApi.getNotices(0, PAGE_SIZE);
                        }
                    });
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns true for the two clear items and leaves any other item to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case CONTEXT_ITEM_CLEAR:
            markSelectedRead();
            break;
        case CONTEXT_ITEM_CLEAR_ALL:
            markAllRead();
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * requestWindowFeature has to come before setContentView, or Android rejects the window
     * feature.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_notices);

        initData();
        initViews();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (!WiGame.useOldHome) {
            HomeV3.contextActivity = NoticeList.this;
        }

        // menuInfo can be null; selectedPosition then keeps its previous value.
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (acmi != null) {
            selectedPosition = acmi.position;
        }

        // "Clear" is offered on every row, including the help and hint rows; markSelectedRead
        // ignores those.
        menu.add(0, CONTEXT_ITEM_CLEAR, 0, R.string.wy_context_item_clear);
        // Clear-all appears only when at least two notices are loaded.
        if (notices.size() > 1) {
            menu.add(0, CONTEXT_ITEM_CLEAR_ALL, 0, R.string.wy_context_item_clear_all);
        }
    }

    /**
     * Detaches the adapter and hides the overlay before the bitmaps are recycled, so no row is
     * drawn with a recycled bitmap. The receiver and handler removals pair with initData.
     */
    @Override
    protected void onDestroy() {
        setListAdapter(null);
        ImageLoader.hideLoading(loadingArea);

        unregisterReceiver(imageReceiver);
        EventBus.getInstance().removeHandler(this);

        recycleBitmaps();

        super.onDestroy();
    }

    /**
     * A notice row opens the page matching its type through WiGame.activityHost, then clears that
     * notice whatever its type. The load hint fetches the next page, and the help row does
     * nothing.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getItemViewType(position)) {
        // An unrecognised type opens no page but is still cleared below.
        case VIEW_TYPE_SYSTEM_NOTICE: {
            Notification n = (Notification) getItemAt(position);
            String cat = n.getType();
            if ("app_share".equals(cat)) {
                Intent intent = new Intent();
                intent.putExtra("app_id", n.getAppId());
                intent.putExtra("app_name", n.getAppName());
                WiGame.activityHost.startPage(AppDetail.class, intent);
            } else if ("friends_accept".equals(cat) || "join_accept".equals(cat)) {
                Intent intent = new Intent();
                intent.putExtra("user_id", n.getUserId());
                intent.putExtra("username", n.getUsername());
                intent.putExtra("avatar_url", n.getAvatarUrl());
                WiGame.activityHost.startPage(UserDashboard.class, intent);
            } else if ("friends_invite".equals(cat)) {
                Intent intent = new Intent();
                // An invite opens the current user's own friend list at tab 2, not the sender's.
                intent.putExtra("user_id", WiGame.getCurrentUserId());
                intent.putExtra("username", WiGame.getCurrentUser().getUsername());
                intent.putExtra("init_tab_id", 2);
                WiGame.activityHost.startPage(FriendList.class, intent);
            } else if ("messages_received".equals(cat)) {
                Intent intent = new Intent();
                intent.putExtra("user_id", n.getUserId());
                intent.putExtra("username", n.getUsername());
                intent.putExtra("avatar", n.getAvatarUrl());
                WiGame.activityHost.startPage(MessageList.class, intent);
            } else if ("comment_new_reply".equals(cat)) {
                Intent intent = new Intent();
                intent.putExtra("app_id", n.getAppId());
                intent.putExtra("topic_id", n.getTopicId());
                intent.putExtra("topic_title", n.getTopicTitle());
                intent.putExtra("starred", true);
                WiGame.activityHost.startPage(PostList.class, intent);
            } else if ("challenge_to_user".equals(cat) || "challenge_completed".equals(cat)) {
                Intent intent = new Intent();
                intent.putExtra("app_id", n.getAppId());
                intent.putExtra("challenge_id", n.getChallengeId());
                WiGame.activityHost.startPage(ChallengeDetail.class, intent);
            }
            // No loading overlay is shown for this clear. Its response reaches the case 67 branch,
            // which reloads the list on success.
            requestId = ChallengeApi.clearNotices(n.getNotificationId());
            break;
        }
        case VIEW_TYPE_LOAD_HINT:
            loadNextPage();
            break;
        default:
            break;
        }
    }

    /**
     * Issues the first page request once the activity is fully created, with the overlay shown
     * until handle hides it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ImageLoader.showLoading(loadingArea);
        requestId = ChallengeApi.getNotices(0, PAGE_SIZE);
    }

    /**
     * Returning false means the search key does nothing on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Builds rows from the outer activity's notices, using getItemViewType and getItemAt to pick
     * the layout and data for each position.
     */
    private final class NoticeAdapter extends BaseAdapter {

        /**
         * The title counts how many notices the next page will bring. With 25 loaded of 60 it
         * shows 25; with 50 of 60, min(10, 25) gives 10. The subtitle shows loaded out of total,
         * for example 50 of 60.
         */
        private View getLoadHintView(View convertView, ViewGroup parent) {
            // A recycled row is reused only if its holder says it was inflated as a load hint;
            // otherwise a new one is inflated.
            if (convertView == null
                || ((ViewHolder) convertView.getTag()).type != VIEW_TYPE_LOAD_HINT) {
                LayoutInflater inflater = LayoutInflater.from(NoticeList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_load_hint, null);
                ViewHolder h = new ViewHolder();
                h.type = VIEW_TYPE_LOAD_HINT;
                h.title = (TextView) convertView.findViewById(R.id.wy_text);
                h.subtitle = (TextView) convertView.findViewById(R.id.wy_text2);
                convertView.setTag(h);
            }
            ViewHolder h = (ViewHolder) convertView.getTag();

            if (notices.size() < totalCount) {
                int n = Math.min(totalCount - notices.size(), PAGE_SIZE);
                String title = String.format(getString(R.string.wy_label_load_next_x_more), n);
                h.title.setText(title);
            } else {
                h.title.setText(R.string.wy_label_no_more_to_load);
            }

            h.subtitle.setText(String.format(getString(R.string.wy_label_showing_x_of_y),
                                             notices.size(), totalCount));
            return convertView;
        }

        /**
         * Recycled notice rows may have views hidden by a previous type, so all six views are made
         * visible first and each type then hides what it does not use. A type not listed below
         * keeps every view visible with the recycled row's old text.
         */
        private View getNoticeView(View convertView, ViewGroup parent, Notification n) {
            View row;
            if (convertView == null
                || ((ViewHolder) convertView.getTag()).type != VIEW_TYPE_SYSTEM_NOTICE) {
                row = LayoutInflater.from(NoticeList.this)
                                    .inflate(R.layout.wy_list_item_notice, null);
                ViewHolder h = new ViewHolder();
                h.type = VIEW_TYPE_SYSTEM_NOTICE;
                h.title = (TextView) row.findViewById(R.id.wy_text);
                h.subtitle = (TextView) row.findViewById(R.id.wy_text2);
                h.detail = (TextView) row.findViewById(R.id.wy_text3);
                h.icon = (ImageView) row.findViewById(R.id.wy_image);
                h.avatar = (ImageView) row.findViewById(R.id.wy_image2);
                h.thumbnail = (ImageView) row.findViewById(R.id.wy_image3);
                row.setTag(h);
            } else {
                row = convertView;
            }

            ViewHolder h = (ViewHolder) row.getTag();

            // The time is computed for every row, though each known type puts it in the subtitle.
            String time = formatter.formatRelativeTime(NoticeList.this, n.getTime());
            h.title.setVisibility(View.VISIBLE);
            h.subtitle.setVisibility(View.VISIBLE);
            h.detail.setVisibility(View.VISIBLE);
            h.icon.setVisibility(View.VISIBLE);
            h.avatar.setVisibility(View.VISIBLE);
            h.thumbnail.setVisibility(View.VISIBLE);

            String category = n.getType();
            if ("app_share".equals(category)) {
                String title = String.format(
                        getString(R.string.wy_label_x_recommend_y), n.getUsername(), n.getAppName());
                h.title.setText(title);
                h.subtitle.setText(time);
                // The detail line holds the optional message and is collapsed when the message is
                // null or empty.
                h.detail.setVisibility(TextUtils.isEmpty(n.getMessage()) ? View.GONE : View.VISIBLE);
                h.detail.setText(n.getMessage());
                h.avatar.setImageBitmap(ImageLoader.loadBitmap(NoticeList.this, bitmapCache, false, "p_", n.getUserId(), n.getAvatarUrl()));
                h.thumbnail.setImageBitmap(ImageLoader.loadBitmap(NoticeList.this, bitmapCache, false, "app_", n.getAppId(), n.getAppIconUrl()));
                h.icon.setVisibility(View.GONE);
            } else if ("friends_accept".equals(category)) {
                String title = String.format(
                        getString(R.string.wy_label_x_accept_you), n.getUsername());
                h.title.setText(title);
                h.subtitle.setText(time);
                h.avatar.setImageBitmap(ImageLoader.loadBitmap(NoticeList.this, bitmapCache, false, "p_", n.getUserId(), n.getAvatarUrl()));
                h.detail.setVisibility(View.GONE);
                h.icon.setVisibility(View.GONE);
                h.thumbnail.setVisibility(View.GONE);
            } else if ("friends_invite".equals(category)) {
                String title = String.format(
                        getString(R.string.wy_label_x_want_to_add_you), n.getUsername());
                h.title.setText(title);
                h.subtitle.setText(time);
                h.detail.setVisibility(TextUtils.isEmpty(n.getMessage()) ? View.GONE : View.VISIBLE);
                h.detail.setText(n.getMessage());
                h.avatar.setImageBitmap(ImageLoader.loadBitmap(NoticeList.this, bitmapCache, false, "p_", n.getUserId(), n.getAvatarUrl()));
                h.icon.setVisibility(View.GONE);
                h.thumbnail.setVisibility(View.GONE);
            } else if ("join_accept".equals(category)) {
                String title = String.format(
                        getString(R.string.wy_label_x_join_wiyun), n.getUsername(), n.getEmail());
                h.title.setText(title);
                h.subtitle.setText(time);
                h.avatar.setImageBitmap(ImageLoader.loadBitmap(NoticeList.this, bitmapCache, false, "p_", n.getUserId(), n.getAvatarUrl()));
                h.detail.setVisibility(View.GONE);
                h.icon.setVisibility(View.GONE);
                h.thumbnail.setVisibility(View.GONE);
            } else if ("messages_received".equals(category)) {
                String title = String.format(
                        getString(R.string.wy_label_x_send_message_to_you), n.getUsername());
                h.title.setText(title);
                h.subtitle.setText(time);
                h.avatar.setImageBitmap(ImageLoader.loadBitmap(NoticeList.this, bitmapCache, false, "p_", n.getUserId(), n.getAvatarUrl()));
                h.detail.setVisibility(View.GONE);
                h.icon.setVisibility(View.GONE);
                h.thumbnail.setVisibility(View.GONE);
            } else if ("comment_new_reply".equals(category)) {
                String title = String.format(
                        getString(R.string.wy_label_x_has_new_reply), n.getTopicTitle());
                h.title.setText(title);
                h.subtitle.setText(time);
                // Topic replies show a fixed topic icon instead of a user avatar.
                h.icon.setImageResource(R.drawable.wy_icon_topic);
                h.detail.setVisibility(View.GONE);
                h.avatar.setVisibility(View.GONE);
                h.thumbnail.setVisibility(View.GONE);
            } else if ("challenge_to_user".equals(category)) {
                String title = String.format(
                        getString(R.string.wy_label_x_send_challenge_to_you), n.getUsername());
                h.title.setText(title);
                h.subtitle.setText(time);
                h.avatar.setImageBitmap(ImageLoader.loadBitmap(NoticeList.this, bitmapCache, false, "p_", n.getUserId(), n.getAvatarUrl()));
                h.detail.setVisibility(View.GONE);
                h.icon.setVisibility(View.GONE);
                h.thumbnail.setVisibility(View.GONE);
            } else if ("challenge_completed".equals(category)) {
                String title = String.format(
                        getString(R.string.wy_label_x_complete_challenge), n.getUsername());
                h.title.setText(title);
                h.subtitle.setText(time);
                h.avatar.setImageBitmap(ImageLoader.loadBitmap(NoticeList.this, bitmapCache, false, "p_", n.getUserId(), n.getAvatarUrl()));
                h.detail.setVisibility(View.GONE);
                h.icon.setVisibility(View.GONE);
                h.thumbnail.setVisibility(View.GONE);
            }

            return row;
        }

        /**
         * The help row carries only one text field, which holds the string returned by getItemAt.
         */
        private View getHelpView(View convertView, ViewGroup parent, String help) {
            if (convertView == null || ((ViewHolder) convertView.getTag()).type != VIEW_TYPE_HELP) {
                final LayoutInflater inflater = LayoutInflater.from(NoticeList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_help, null);
                final ViewHolder holder = new ViewHolder();
                holder.type = VIEW_TYPE_HELP;
                holder.title = (TextView) convertView.findViewById(R.id.wy_text);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.title.setText(help);
            return convertView;
        }

        /**
         * Adds one row for the trailing load hint, or for the help row when empty.
         */
        @Override
        public int getCount() {
            return notices.size() + 1;
        }

        /**
         * Returns null for every position; getView and onListItemClick use getItemAt instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Any other view type throws, so a new row kind must be added both here and in
         * getItemViewType.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View v;
            switch (NoticeList.this.getItemViewType(position)) {
            case VIEW_TYPE_SYSTEM_NOTICE:
                v = getNoticeView(convertView, parent, (Notification) getItemAt(position));
                break;
            case VIEW_TYPE_LOAD_HINT:
                v = getLoadHintView(convertView, parent);
                break;
            case VIEW_TYPE_HELP:
                v = getHelpView(convertView, parent, (String) getItemAt(position));
                break;
            default:
                throw new IllegalArgumentException("unknown tag");
            }

            return v;
        }
    }

    /**
     * Caches a row's child views and records which layout it came from. Notice rows fill all six
     * fields, load hint rows fill title and subtitle, and help rows fill only title.
     */
    private static final class ViewHolder {
        int type;

        TextView title;
        TextView subtitle;
        TextView detail;
        ImageView icon;
        ImageView avatar;
        ImageView thumbnail;
    }
}
