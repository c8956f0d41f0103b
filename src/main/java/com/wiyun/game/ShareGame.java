/*
 * Lets the player pick friends and send them a game invitation with an editable message. On
 * creation the screen reads the app id and name from the launching intent and registers for
 * image-download broadcasts and bus responses. In onPostCreate it shows a progress overlay and
 * asks ChallengeApi for the friend list. Responses reach handle, fill friends and refresh
 * FriendAdapter. List clicks toggle entries in selectedFriends, and the send button joins their
 * ids into one invite request. requestId ties each response to the latest request, and onDestroy
 * undoes every registration made in initData.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for selecting friends to share this game.
 * 
 * This Activity has 1 list views.
 */
public class ShareGame extends ListActivity implements View.OnClickListener, EventListener {
    private String appId;
    private String appName;
    /**
     * Avatar bitmaps passed to ImageLoader.loadBitmap for each friend row. They are recycled and
     * the map is cleared in onDestroy, so no row may draw them after that.
     */
    Map<String, Bitmap> bitmaps;
    private FrameLayout rootView;
    private EditText inviteText;

    /**
     * Holds the id returned by the latest ChallengeApi call: first getFriends, then inviteFriends.
     * handle ignores responses whose requestId differs, so once an invite is sent, a late
     * friend-list response is dropped.
     */
    private long requestId;
    private List<User> friends;
    /**
     * Used as a set: each selected friend maps to itself, and onListItemClick adds or removes it
     * by key. Iteration follows the map's order, not the order in which friends were selected.
     */
    private Map<User, User> selectedFriends;

    /**
     * The position is not consulted. An empty friend list yields HELP_CELL (2) for its single row;
     * otherwise every row is FRIEND_CELL (1).
     */
    private int getCellType(int position) {
        return friends.isEmpty() ? 2 : 1;
    }

    /**
     * Must run before initViews and onPostCreate, because the adapter and the response handler
     * both read friends, selectedFriends and bitmaps. The receiver and bus handler registered here
     * are removed in onDestroy.
     */
    private void initData() {
        final Intent intent = getIntent();
        appId = intent.getStringExtra("app_id");
        appName = intent.getStringExtra("app_name");
        friends = new ArrayList<User>();
        selectedFriends = new HashMap<User, User>();
        bitmaps = new HashMap<String, Bitmap>();
        final IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventBus.getInstance().addHandler(this);
    }

    /**
     * Mirrors getCellType. With no friends, position 0 returns the localized no-friends label,
     * which getView casts to String; otherwise it returns the User at that position.
     */
    private Object getItemAt(int position) {
        return friends.isEmpty() ? this.getString(R.string.wy_label_you_have_no_friends) : friends.get(position);
    }

    private void initViews() {
        rootView = (FrameLayout) findViewById(android.R.id.content);
        inviteText = (EditText) findViewById(R.id.wy_edit);
        inviteText.setText(String.format(this.getString(R.string.wy_label_join_this_game), appName));

        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.wy_button2);
        btn.setOnClickListener(this);

        // The adapter reads friends, so initData must already have created the list.
        this.setListAdapter(new FriendAdapter());
    }

    /**
     * The cast holds because only FriendAdapter is ever set. After onDestroy clears the adapter
     * this does nothing, so late broadcasts have no effect.
     */
    final void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    private void recycleBitmaps() {
        for (Bitmap bm : bitmaps.values()) {
            if (bm != null && !bm.isRecycled()) bm.recycle();
        }
        bitmaps.clear();
    }

    /**
     * Any image-download broadcast redraws the list, so visible rows rebind and call
     * ImageLoader.loadBitmap again for their avatars.
     */
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    /**
     * All view and Toast work, and the change of friends, is posted with runOnUiThread. Both
     * handled codes are acted on only when the response's requestId equals requestId.
     */
    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        case 24:
            // A failure here closes the whole screen after showing the message carried in
            // response.data.
            if (requestId == response.requestId) {
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ShareGame.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    @SuppressWarnings("unchecked")
                    final List<User> newFriends = (List<User>) response.data;
                    // New friends are appended on the UI thread, just before refreshList tells the
                    // adapter of the new size.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            friends.addAll(newFriends);
                            refreshList();
                            ImageLoader.hideLoading(rootView);
                        }
                    });
                }
            }
            break;
        case 35:
            // Here a failure keeps the screen open with the selection intact, so the user can send
            // again. Success shows the sent toast and closes.
            if (response.requestId == requestId) {
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ImageLoader.hideLoading(rootView);
                            Toast.makeText(ShareGame.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ShareGame.this, R.string.wy_toast_app_invitation_sent, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // wy_button sends the invitation and wy_button2 only closes the screen; other ids are
        // ignored.
        final int viewId = v.getId();
        if (viewId == R.id.wy_button) {
            if (selectedFriends.isEmpty()) {
                Toast.makeText(this, R.string.wy_toast_select_one_friend_at_least, Toast.LENGTH_SHORT).show();
                return;
            }
            ImageLoader.showLoading(rootView);
            // Joins the selected user ids with commas and then drops the trailing comma. For
            // example, ids 7 and 9 give "7,9", in map iteration order.
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<User, User> entry : selectedFriends.entrySet()) {
                sb.append(entry.getKey().getUserId()).append(',');
            }
            // Always true here, because the empty-selection check above guarantees that at least
            // one id was appended.
            if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
            // Overwrites requestId, so handle now accepts only the invite response. The message is
            // trimmed before it is sent.
            requestId = ChallengeApi.inviteFriends(appId, inviteText.getText().toString().trim(), sb.toString());
        } else if (viewId == R.id.wy_button2) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_share_game);

        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Order matters. The adapter is detached first so refreshList and getView stop touching
        // data. Then the receiver and bus handler are released, and bitmaps are recycled last,
        // once no view can draw them.
        setListAdapter(null);
        ImageLoader.hideLoading(rootView);
        unregisterReceiver(imageReceiver);
        EventBus.getInstance().removeHandler(this);
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // On the help row shown for an empty list, a click opens SearchUser through
        // WiGame.activityHost instead of toggling a selection.
        switch (getCellType(position)) {
        case FRIEND_CELL:
            final User friend = (User) getItemAt(position);
            // The redraw lets bindFriendView update the row's checkbox from selectedFriends.
            if (selectedFriends.containsKey(friend)) {
                selectedFriends.remove(friend);
            } else {
                selectedFriends.put(friend, friend);
            }
            refreshList();
            break;
        case HELP_CELL:
            WiGame.activityHost.startPage(SearchUser.class, null);
            break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, so rootView exists for the progress overlay that handle later
        // hides.
        super.onPostCreate(savedInstanceState);
        ImageLoader.showLoading(rootView);
        requestId = ChallengeApi.getFriends(WiGame.getCurrentUserId());
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from starting a search on this screen.
        return false;
    }

    /**
     * One holder type serves both row layouts. viewType records which layout the view was inflated
     * from, and help rows leave every field except nameView null.
     */
    private static final class ShareGameViewHolder {
        int viewType;
        TextView nameView;
        TextView subtitleView;
        TextView lastPlayedView;
        CheckBox checkBox;
        ImageView statusIcon;
        ImageView avatarView;
    }

    private static final int FRIEND_CELL = 1;
    private static final int HELP_CELL = 2;

    private final class FriendAdapter extends BaseAdapter {
        private View bindFriendView(View view, ViewGroup parent, User friend) {
            // A recycled view is reused only if its holder marks it as a friend row. Otherwise,
            // including a leftover help row, a new friend layout is inflated.
            if (view == null || ((ShareGameViewHolder) view.getTag()).viewType != FRIEND_CELL) {
                final LayoutInflater li = LayoutInflater.from(ShareGame.this);
                view = li.inflate(R.layout.wy_list_item_checkbox_friend, null);

                ShareGameViewHolder vh = new ShareGameViewHolder();
                vh.viewType = FRIEND_CELL;
                vh.nameView = (TextView) view.findViewById(R.id.wy_text);
                vh.subtitleView = (TextView) view.findViewById(R.id.wy_text2);
                vh.lastPlayedView = (TextView) view.findViewById(R.id.wy_text3);
                vh.checkBox = (CheckBox) view.findViewById(R.id.wy_checkbox);
                vh.statusIcon = (ImageView) view.findViewById(R.id.wy_image);
                vh.avatarView = (ImageView) view.findViewById(R.id.wy_image2);
                view.setTag(vh);
            }

            final ShareGameViewHolder vh = (ShareGameViewHolder) view.getTag();
            vh.nameView.setText(friend.getUsername());
            // The subtitle is shown only when the friend's state equals 1.
            vh.subtitleView.setVisibility(friend.getState() == 1 ? View.VISIBLE : View.GONE);
            if (TextUtils.isEmpty(friend.getLastAppName())) {
                vh.lastPlayedView.setVisibility(View.GONE);
            } else {
                vh.lastPlayedView.setVisibility(View.VISIBLE);
                vh.lastPlayedView.setText(String.format(ShareGame.this.getString(R.string.wy_label_last_played_x),
                        friend.getLastAppName()));
            }
            // The checkbox is set from selectedFriends on every bind rather than kept in the view,
            // so recycled rows never carry a stale check.
            vh.checkBox.setChecked(selectedFriends.containsKey(friend));
            vh.statusIcon.setImageResource(ImageLoader.getPlatformIcon(friend.getPlatform()));
            vh.avatarView.setImageBitmap(ImageLoader.loadBitmap(ShareGame.this, bitmaps, false, "p_", friend
                    .getUserId(), friend.getAvatarUrl()));

            return view;
        }

        private View bindHelpView(View view, ViewGroup parent, String text) {
            if (view == null || ((ShareGameViewHolder) view.getTag()).viewType != HELP_CELL) {
                final LayoutInflater li = LayoutInflater.from(ShareGame.this);
                view = li.inflate(R.layout.wy_list_item_clickable_help, null);

                ShareGameViewHolder vh = new ShareGameViewHolder();
                vh.viewType = HELP_CELL;
                vh.nameView = (TextView) view.findViewById(R.id.wy_text);
                view.setTag(vh);
            }

            final ShareGameViewHolder vh = (ShareGameViewHolder) view.getTag();
            vh.nameView.setText(text);

            return view;
        }

        @Override
        public int getCount() {
            // Returns one row even when friends is empty, so the help row can appear.
            return friends.isEmpty() ? 1 : friends.size();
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
            // The cell type chooses both the data cast and the binder. Any value other than 1 or 2
            // raises IllegalArgumentException.
            final int tag = getCellType(position);
            View ret = null;
            switch (tag) {
            case FRIEND_CELL: {
                final User friend = (User) ShareGame.this.getItemAt(position);
                ret = bindFriendView(convertView, parent, friend);
            }
                break;
            case HELP_CELL: {
                final String text = (String) ShareGame.this.getItemAt(position);
                ret = bindHelpView(convertView, parent, text);
            }
                break;
            default:
                throw new IllegalArgumentException("Unknown cell tag!");
            }
            return ret;
        }
    }
}
