/*
 * Lets the player search users by name and lists the matches, and each row opens that user's
 * dashboard. The search button sends the trimmed name through ChallengeApi.searchUsers. The answer
 * comes back on the EventBus into handle, which replaces the shared users list on the UI thread
 * and notifies UserListAdapter. A loading overlay on the content frame stays up from the search
 * until an answer arrives, and the receiver and event handler registered in initData are removed
 * in onDestroy.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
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

public class SearchUser extends ListActivity implements View.OnClickListener, EventListener {
    private FrameLayout container;
    private EditText searchInput;
    private List<User> users;
    /**
     * Receives image download broadcasts; it is registered in initData and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver imageReceiver = new UserReceiver(this);
    /**
     * Avatar bitmaps by key, filled by ImageLoader.loadBitmap and recycled when the activity is
     * destroyed.
     */
    Map<String, android.graphics.Bitmap> bitmapCache;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_search_user);
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached before its bitmaps are recycled. The receiver and the event
        // handler are removed to match initData.
        setListAdapter(null);
        ImageLoader.hideLoading(container);
        unregisterReceiver(imageReceiver);
        EventBus.getInstance().removeHandler(this);
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Every row is a user row, so each click opens that user's dashboard with the id, name and
        // avatar URL as extras.
        switch (getItemType(position)) {
            case 1:
                User user = (User) getItemAt(position);
                Intent intent = new Intent();
                intent.putExtra("user_id", user.getUserId());
                intent.putExtra("username", user.getUsername());
                intent.putExtra("avatar_url", user.getAvatarUrl());
                WiGame.activityHost.startPage(UserDashboard.class, intent);
                break;
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public void handle(ApiResponse response) {
        // Only code 61, the search answer, is handled. On failure the data is a message shown in a
        // toast; on success the list is taken here but applied on the UI thread, where the adapter
        // reads it.
        switch (response.requestCode) {
            case 61: {
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageLoader.hideLoading(container);
                            Toast.makeText(SearchUser.this, (String) response.data, Toast
                                    .LENGTH_SHORT).show();
                        }
                    });
                } else {
                    final List<User> users = (List<User>) response.data;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Replaces the list rather than appending, so the list shows only the
                            // matches of the answer that arrived last.
                            SearchUser.this.users.clear();
                            SearchUser.this.users.addAll(users);
                            ImageLoader.hideLoading(container);
                            refreshList();
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.wy_button: {
                // The name is trimmed, and blank input only shows a toast without sending a
                // request.
                String username = searchInput.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    Toast.makeText(this, R.string.wy_toast_please_enter_searched_name, Toast.LENGTH_SHORT).show();
                } else {
                    ImageLoader.showLoading(container);
                    ChallengeApi.searchUsers(username);
                }
                break;
            }
        }
    }

    private void initData() {
        users = new ArrayList<User>();
        // The list and the cache are created before initViews installs the adapter that reads
        // them.
        bitmapCache = new HashMap<String, Bitmap>();

        // Only image downloads are listened for here.
        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventBus.getInstance().addHandler(this);
    }

    private void initViews() {
        container = (FrameLayout) findViewById(android.R.id.content);
        searchInput = (EditText) findViewById(R.id.wy_edit);
        Button button = (Button) findViewById(R.id.wy_button);
        button.setOnClickListener(this);
        // The adapter is set once; later searches only change users and notify it.
        setListAdapter(new UserListAdapter());
    }

    private void recycleBitmaps() {
        for (Bitmap bitmap : bitmapCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
    }

    final void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    // every row is a user row
    private int getItemType(int position) {
        return 1;
    }

    private Object getItemAt(int position) {
        // List positions map directly onto the users list; there are no header rows.
        return users.get(position);
    }

    /**
     * Holds the child views of one friend-layout row, so they are found only when the row is first
     * inflated.
     */
    private static final class UserViewHolder {
        int viewType;
        ImageView rankIcon;
        ImageView avatarImage;
        TextView nameText;
        TextView onlineText;
        TextView lastPlayedText;
        TextView scoreText;
    }

    private final class UserListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return users.size();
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
            int viewType = getItemType(position);
            switch (viewType) {
                case 1:
                    return getUserView(convertView, parent, (User) getItemAt(position));
                default:
                    throw new IllegalArgumentException("unknown tag");
            }
        }

        private View getUserView(View convertView, ViewGroup parent, User user) {
            View view;
            // A recycled view is reused only when its holder marks it as a user row.
            if (convertView == null || ((UserViewHolder) convertView.getTag()).viewType != 1) {
                LayoutInflater inflater = LayoutInflater.from(SearchUser.this);
                view = inflater.inflate(R.layout.wy_list_item_friend, null);
                UserViewHolder holder = new UserViewHolder();
                holder.viewType = 1;
                holder.nameText = (TextView) view.findViewById(R.id.wy_text);
                holder.onlineText = (TextView) view.findViewById(R.id.wy_text2);
                holder.lastPlayedText = (TextView) view.findViewById(R.id.wy_text3);
                holder.scoreText = (TextView) view.findViewById(R.id.wy_text4);
                holder.rankIcon = (ImageView) view.findViewById(R.id.wy_image);
                holder.avatarImage = (ImageView) view.findViewById(R.id.wy_image2);
                view.setTag(holder);
            } else {
                view = convertView;
            }
            UserViewHolder holder = (UserViewHolder) view.getTag();
            holder.nameText.setText(user.getUsername());
            // The online label shows only for state 1, and the last-played line is hidden when
            // there is no app name.
            holder.onlineText.setVisibility(user.getState() == 1 ? View.VISIBLE : View.GONE);
            if (TextUtils.isEmpty(user.getLastAppName())) {
                holder.lastPlayedText.setVisibility(View.GONE);
            } else {
                holder.lastPlayedText.setVisibility(View.VISIBLE);
                holder.lastPlayedText.setText(String.format(getString(R.string.wy_label_last_played_x),
                        user.getLastAppName()));
            }
            // Shows the user's points and the platform icon, and loads the avatar by id and URL
            // through the shared cache.
            holder.scoreText.setText(String.valueOf(user.getPoint()));
            holder.rankIcon.setImageResource(ImageLoader.getPlatformIcon(user.getPlatform()));
            holder.avatarImage.setImageBitmap(ImageLoader.loadBitmap(SearchUser.this, bitmapCache, false, "p_",
                    user.getUserId(), user.getAvatarUrl()));
            return view;
        }
    }
}
