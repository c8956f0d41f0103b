/*
 * Shows one user's profile: portrait, name, points, online state, a row list of friends, games and
 * location, and buttons for messaging and friendship. onCreate reads the user from the launching
 * intent and registers with a broadcast receiver and the EventBus; onPostCreate then starts the
 * profile request. Responses come back through filter and handle, possibly off the UI thread. They
 * update the shared user model and post UI changes with runOnUiThread. requestId links each
 * response to this screen's latest request, so only that one hides the loading overlay or shows a
 * toast. onDestroy undoes every registration made in onCreate.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.ButtonStateListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.User;

public class UserDashboard extends ListActivity implements View.OnClickListener, ButtonStateListener, EventListener {
    /**
     * Holds only the id, name and avatar from the intent until the profile response fills in
     * counts, points, friendship, location and state.
     */
    User user;

    ImageView portrait;

    private Bitmap portraitBitmap;

    private FrameLayout loadingArea;

    private View buttonBar;

    private TextView onlineText, nameText, statusText, pointsText;

    private LinearLayout inputPanel;

    private EditText messageInput;

    /**
     * True when the shown user is the signed-in player; it picks first-person texts, hides the
     * button bar and makes the portrait open ChangeMyPortrait.
     */
    private boolean isSelf;

    private Button friendButton;

    /**
     * Value returned by the most recent ChallengeApi call made here, compared with
     * response.requestId. For example, if getUser returned 42 and deleteFriend later returned 43,
     * a profile response stamped 42 still updates the fields but no longer hides the loading
     * overlay.
     */
    private long requestId;

    /**
     * Registered in initUserFromIntent and unregistered in onDestroy; the two calls must stay
     * paired.
     */
    private BroadcastReceiver imageReceiver = new PortraitDownloadReceiver(this);

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Positions match ProfileItemAdapter rows; position 2 exists only when getCount returned
        // 3.
        switch (position) {
            case 0:
                Intent intent = new Intent();
                intent.putExtra("user_id", user.getUserId());
                intent.putExtra("username", user.getUsername());
                WiGame.activityHost.startPage(FriendList.class, intent);
                break;
            case 1:
                intent = new Intent();
                intent.putExtra("user_id", user.getUserId());
                intent.putExtra("username", user.getUsername());
                intent.putExtra("avatar_url", user.getAvatarUrl());
                WiGame.activityHost.startPage(UserAppList.class, intent);
                break;
            case 2:
                StringBuilder url = new StringBuilder();
                // Builds a maps query of the form "lat,lng(username)" and hands it to any app that
                // handles ACTION_VIEW for that URI.
                url.append("http://maps.google.com/maps?q=").append(user.getLatitude()).append(',')
                        .append(user.getLongitude()).append('(').append(user.getUsername()).append(')');

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url.toString()));
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The overlay doubles as the list's loading flag: while it shows, the friend and game rows
        // print the loading label instead of counts.
        ImageLoader.showLoading(loadingArea);
        // Views already exist by now, because onCreate ran initViews before this callback.
        requestId = ChallengeApi.getUser(user.getUserId());
    }

    /**
     * Has two fixed rows, friends and games, and a third location row that getView fills from the
     * user's coordinates.
     */
    private final class ProfileItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Gives 2 for the player's own profile or for a user without a location, otherwise 3.
            // For example, another user with a location gets 3 rows.
            return 2 + (isSelf || !user.hasLocation()? 0 : 1);
        }

        @Override
        public Object getItem(int position) {
            // Rows have no data object; getView builds each row from position and the user field.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates and caches the three child views once per row view; recycled views reuse
            // the holder stored in the tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(UserDashboard.this);
                convertView = inflater.inflate(R.layout.wy_list_item_user_dashboard, null);
                ItemViewHolder holder = new ItemViewHolder();
                holder.titleText = (TextView) convertView.findViewById(R.id.wy_text);
                holder.detailText = (TextView) convertView.findViewById(R.id.wy_text2);
                holder.iconView = (ImageView) convertView.findViewById(R.id.wy_image);
                convertView.setTag(holder);
            }

            ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
            switch (position) {
                case 0:
                    holder.titleText.setText(R.string.wy_item_friends);
                    if (ImageLoader.isLoading(loadingArea)) {
                        holder.detailText.setText(R.string.wy_label_loading);
                    } else {
                        if (user.getFriendCount() > 0) {
                            if (isSelf) {
                                // The count is passed twice: first to pick the plural form, then
                                // as the format argument.
                                holder.detailText.setText(getResources().getQuantityString(
                                        R.plurals.wy_label_you_have_x_friends, user.getFriendCount(),
                                        user.getFriendCount()));
                            } else {
                                holder.detailText.setText(getResources().getQuantityString(
                                        R.plurals.wy_label_x_has_y_friends, user.getFriendCount(), user.getUsername(),
                                        user.getFriendCount()));
                            }
                        } else {
                            if (isSelf) {
                                holder.detailText.setText(R.string.wy_label_i_have_no_friends);
                            } else {
                                // Zero friends uses a plain string with the username, not a plural
                                // resource.
                                holder.detailText.setText(String.format(getString(R.string.wy_label_x_has_no_friends),
                                        user.getUsername()));
                            }
                        }
                    }
                    holder.iconView.setImageResource(R.drawable.wy_icon_friends);
                    break;
                case 1:
                    holder.titleText.setText(R.string.wy_item_games);
                    if (ImageLoader.isLoading(loadingArea)) {
                        holder.detailText.setText(R.string.wy_label_loading);
                    } else {
                        if (user.getAppCount() > 0) {
                            if (isSelf) {
                                holder.detailText.setText(getResources().getQuantityString(
                                        R.plurals.wy_label_you_played_x_games, user.getAppCount(), user.getAppCount()));
                            } else {
                                holder.detailText.setText(getResources().getQuantityString(
                                        R.plurals.wy_label_x_played_y_games, user.getAppCount(), user.getUsername(),
                                        user.getAppCount()));
                            }
                        } else {
                            if (isSelf) {
                                holder.detailText.setText(R.string.wy_label_i_have_no_played_games);
                            } else {
                                holder.detailText.setText(String.format(
                                        getString(R.string.wy_label_x_has_no_played_games), user.getUsername()));
                            }
                        }
                    }
                    holder.iconView.setImageResource(R.drawable.wy_icon_games);
                    break;
                case 2:
                    // state 1 means the user is online
                    boolean online = user.getState() == 1;
                    // Online (state 1) reads as a live location, anything else as the last known
                    // one.
                    holder.titleText.setText(online ? R.string.wy_item_locate : R.string.wy_item_last_known_location);
                    // The distance is shown only when this device's own position is known.
                    if (WiGame.isLocationAvailable()) {
                        double distance = ImageLoader.getDistance(WiGame.getLatitude(), WiGame.getLongitude(),
                                user.getLatitude(), user.getLongitude());
                        holder.detailText.setText(String.format(getString(online
                                ? R.string.wy_label_now_from_me_x_kilometers
                                : R.string.wy_label_recently_from_me_x_kilometers), distance));
                    } else {
                        // Clears text a recycled row view may still carry.
                        holder.detailText.setText(null);
                    }
                    holder.iconView.setImageResource(R.drawable.wy_icon_locate);
                    break;
            }

            return convertView;
        }
    }

    private static final class ItemViewHolder {
        TextView titleText;
        TextView detailText;
        ImageView iconView;
    }

    /**
     * The intent must carry user_id; the equals call below needs it to be non-null.
     */
    private void initUserFromIntent() {
        user = new User();
        Intent intent = getIntent();
        user.setUserId(intent.getStringExtra("user_id"));
        user.setUsername(intent.getStringExtra("username"));
        user.setAvatarUrl(intent.getStringExtra("avatar_url"));

        isSelf = user.getUserId().equals(WiGame.getCurrentUserId());

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        // This receiver, the EventBus handler and the filter are all registered before initViews,
        // so any response delivered from now on can reach this activity.
        registerReceiver(imageReceiver, filter);

        // The casts pick which registration is meant, since this class implements both listener
        // interfaces.
        EventBus.getInstance().addHandler((EventListener) this);
        EventBus.getInstance().addFilter((ButtonStateListener) this);
    }

    /**
     * Binds the views and wiring; it needs isSelf and user set, so it must run after
     * initUserFromIntent.
     */
    private void initViews() {
        loadingArea = (FrameLayout) findViewById(R.id.wy_center_area);

        portrait = (ImageView) findViewById(R.id.wy_image);
        onlineText = (TextView) findViewById(R.id.wy_text);
        nameText = (TextView) findViewById(R.id.wy_text2);
        statusText = (TextView) findViewById(R.id.wy_text3);
        pointsText = (TextView) findViewById(R.id.wy_text4);

        inputPanel = (LinearLayout) findViewById(R.id.wy_panel);
        messageInput = (EditText) findViewById(R.id.wy_edit);

        buttonBar = findViewById(R.id.wy_button_bar);
        // The player's own profile has no message or friend actions.
        buttonBar.setVisibility(isSelf ? View.GONE : View.VISIBLE);

        if (isSelf) {
            portrait.setClickable(true);
            portrait.setOnClickListener(this);
        }

        Button button = (Button) findViewById(R.id.wy_button);
        button.setOnClickListener(this);

        friendButton = (Button) findViewById(R.id.wy_button2);
        friendButton.setOnClickListener(this);

        button = (Button) findViewById(R.id.wy_button3);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.wy_button4);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.wy_button5);
        button.setOnClickListener(this);

        setListAdapter(new ProfileItemAdapter());

        nameText.setText(user.getUsername());
        // Shows whatever loadBitmap returns for this user's avatar at once, before the profile
        // request completes.
        portrait.setImageBitmap(ImageLoader.loadBitmap(this, null, false, "p_", user.getUserId(),
                user.getAvatarUrl()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_user_dashboard);
        initUserFromIntent();
        initViews();
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false stops the search key from opening search on this screen.
        return false;
    }

    private void refreshList() {
        ListAdapter adapter = getListAdapter();
        // The adapter is null after onDestroy clears it, so a late profile response does not fail
        // here.
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Reacts only to the invitation and report results, and only when they answer this screen's own
     * request. Both outcomes drop the loading overlay.
     */
    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
            // friend invitation sent, or user reported
            case 26:
            case 71:
                if (response.requestId == requestId) {
                    if (response.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ImageLoader.hideLoading(loadingArea);
                                Toast.makeText(UserDashboard.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ImageLoader.hideLoading(loadingArea);
                                Toast.makeText(UserDashboard.this, response.requestCode == 26 ? R.string.wy_toast_friend_invitation_is_sent
                                        : R.string.wy_toast_user_is_reported, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Takes profile and unfriend responses for the shown user even when another screen asked for
     * them. So any refresh of this user updates the page, but only this screen's own request hides
     * the loading overlay, shows a toast or closes the page.
     */
    @Override
    public void filter(ApiResponse response) {
        switch (response.requestCode) {
            // user profile loaded
            case 15: {
                String userId = response.getExtra("user_id");
                // Ignores responses about other users. This also skips a response whose user_id
                // extra is null, unless the shown user's id is null too.
                if (!TextUtils.equals(user.getUserId(), userId)) {
                    return;
                }

                if (response.failed) {
                    // Closes the page only when its own profile load failed; a failed load started
                    // elsewhere is ignored.
                    if (response.requestId == requestId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(UserDashboard.this, (String) response.data, Toast.LENGTH_SHORT).show();
                                UserDashboard.this.finish();
                            }
                        });
                    }
                } else {
                    // Copies fields into the existing user rather than replacing it, so the
                    // adapter and click handlers keep reading the same object.
                    final User newUser = (User) response.data;

                    String avatarUrl = user.getAvatarUrl();
                    // Null and empty avatar URLs count as equal. For example, old null and new ""
                    // mean no change, while old null and new "a" reloads the portrait.
                    if (avatarUrl == null) {
                        avatarUrl = "";
                    }

                    String newAvatarUrl = newUser.getAvatarUrl();
                    if (newAvatarUrl == null) {
                        newAvatarUrl = "";
                    }

                    boolean updated = !avatarUrl.equals(newAvatarUrl);
                    if (updated) {
                        user.setAvatarUrl(newUser.getAvatarUrl());
                    }

                    // The anonymous Runnable below needs a final copy of the flag.
                    final boolean avatarUpdated = updated;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The adapter reads these fields (a location adds its third row),
                            // so they change here on the UI thread, where it reads them.
                            user.setUsername(newUser.getUsername());
                            user.setAppCount(newUser.getAppCount());
                            user.setFriendCount(newUser.getFriendCount());
                            user.setLastAppName(newUser.getLastAppName());
                            user.setPoint(newUser.getPoint());
                            user.setFriend(newUser.isFriend());
                            user.setLatitude(newUser.getLatitude());
                            user.setLongitude(newUser.getLongitude());
                            user.setState(newUser.getState());
                            pointsText.setText(String.valueOf(user.getPoint()));
                            nameText.setText(user.getUsername());

                            // With no last app name the status line is removed from the layout,
                            // not left blank.
                            if (TextUtils.isEmpty(user.getLastAppName())) {
                                statusText.setVisibility(View.GONE);
                            } else {
                                statusText.setVisibility(View.VISIBLE);
                                if (isSelf) {
                                    statusText.setText(String.format(getString(R.string.wy_label_playing_x), user
                                            .getLastAppName()));
                                } else {
                                    statusText.setText(String.format(getString(R.string.wy_label_last_played_x), user
                                            .getLastAppName()));
                                }
                            }

                            boolean online = user.getState() == 1;
                            onlineText.setVisibility(online ? View.VISIBLE : View.GONE);

                            // The friend button shows remove or add according to the new
                            // friendship flag; it sits in the bar hidden on one's own profile.
                            if (!isSelf) {
                                friendButton.setBackgroundResource(user.isFriend() ? R.drawable.wy_button_style3
                                        : R.drawable.wy_button_style1);
                                friendButton
                                        .setText(user.isFriend() ? R.string.wy_button_remove_friend
                                                : R.string.wy_button_add_friend);
                            }

                            // Passes true to loadBitmap here, where initViews passed false.
                            if (avatarUpdated) {
                                portrait.setImageBitmap(ImageLoader.loadBitmap(UserDashboard.this, null, true,
                                        "p_", user.getUserId(), user.getAvatarUrl()));
                            }

                            // Re-renders the rows so counts and the location row use the new data;
                            // getCount may change between 2 and 3 here.
                            refreshList();

                            // Hiding the overlay after refreshList means rows can still show the
                            // loading label until the next redraw.
                            if (response.requestId == requestId) {
                                ImageLoader.hideLoading(loadingArea);
                            }
                        }
                    });
                }
                break;
            }
            // friend removed
            case 27: {
                String friendId = response.getExtra("user_id");
                if (!TextUtils.equals(user.getUserId(), friendId)) {
                    return;
                }

                if (response.failed) {
                    // The failure toast appears only if this screen asked for the removal.
                    if (response.requestId == requestId) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ImageLoader.hideLoading(loadingArea);
                                Toast.makeText(UserDashboard.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // Updates the local flag first, so a friend-button click before the refresh
                    // arrives shows the invitation panel.
                    user.setFriend(false);
                    // Refreshes the profile without storing the id, so its response updates fields
                    // but cannot hide the overlay or close the page.
                    ChallengeApi.getUser(user.getUserId());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            friendButton.setBackgroundResource(R.drawable.wy_button_style1);
                            friendButton.setText(R.string.wy_button_add_friend);
                            if (response.requestId == requestId) {
                                ImageLoader.hideLoading(loadingArea);
                                Toast.makeText(UserDashboard.this, R.string.wy_toast_friend_is_removed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each button id maps to one action here; the player's own portrait also arrives here as
        // wy_image.
        switch (v.getId()) {
            case R.id.wy_button:
                Intent intent = new Intent();
                intent.putExtra("user_id", user.getUserId());
                intent.putExtra("username", user.getUsername());
                intent.putExtra("avatar", user.getAvatarUrl());
                WiGame.activityHost.startPage(MessageList.class, intent);
                break;
            case R.id.wy_button2:
                // One button serves both actions: for a friend it sends a removal at once,
                // otherwise it opens the invitation panel and the request waits for wy_button4.
                if (user.isFriend()) {
                    ImageLoader.showLoading(loadingArea);
                    requestId = ChallengeApi.deleteFriend(user.getUserId());
                } else {
                    inputPanel.setVisibility(View.VISIBLE);
                    inputPanel.startLayoutAnimation();
                    messageInput.requestFocus();
                }
                break;
            case R.id.wy_button3:
                ImageLoader.showLoading(loadingArea);
                requestId = ChallengeApi.reportUser(user.getUserId());
                break;
            case R.id.wy_button4:
                ImageLoader.showLoading(loadingArea);
                inputPanel.setVisibility(View.GONE);
                // Sends the trimmed panel text with the invitation; the result comes back through
                // handle as the invitation response.
                requestId = ChallengeApi.sendFriendInvitation(user.getUserId(), messageInput.getText().toString().trim());
                break;
            case R.id.wy_button5:
                inputPanel.setVisibility(View.GONE);
                break;
            case R.id.wy_image:
                WiGame.activityHost.startPage(ChangeMyPortrait.class, null);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter first stops list redraws while the rest is torn down.
        setListAdapter(null);
        ImageLoader.hideLoading(loadingArea);
        unregisterReceiver(imageReceiver);
        EventBus.getInstance().removeHandler((EventListener) this);
        EventBus.getInstance().removeFilter((ButtonStateListener) this);
        // Recycles the bitmap only if it exists and has not already been recycled, then clears the
        // field.
        if (portraitBitmap != null && !portraitBitmap.isRecycled()) {
            portraitBitmap.recycle();
            portraitBitmap = null;
        }
        super.onDestroy();
    }
}
