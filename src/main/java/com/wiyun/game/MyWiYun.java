/*
 * Shows the player's own sections as a list built from one static table of string and drawable
 * resource ids. ItemAdapter turns each table row into a view with an icon, a title and an optional
 * hint, and WiYun reuses it for its own table. A click looks up the row's title id and asks
 * WiGame.activityHost to open the matching page. Only the friends and games pages receive an
 * intent with the current user's id and name; the other pages get null.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Root page of the "my social" tab: the player's own friends, games, messages, neighbours,
 * notices, profile settings and the find-friends help, each opening its screen.
 */
public class MyWiYun extends ListActivity {
    // title, hint (0 = none) and icon of each row
    private static final int[][] items = new int[][] {
        { R.string.wy_item_my_friends, R.string.wy_label_my_friends_hint, R.drawable.wy_icon_friends },
        { R.string.wy_item_my_games, R.string.wy_label_my_games_hint, R.drawable.wy_icon_games },
        { R.string.wy_item_my_message, R.string.wy_label_my_message_hint, R.drawable.wy_icon_message },
        { R.string.wy_item_my_neighbors, R.string.wy_label_my_neighbors_hint, R.drawable.wy_icon_neighbors },
        { R.string.wy_item_system_notice, R.string.wy_label_system_notice_hint, R.drawable.wy_icon_system_notice },
        { R.string.wy_item_edit_profile, 0, R.drawable.wy_icon_edit_profile },
        { R.string.wy_item_help, 0, R.drawable.wy_icon_help } };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_mywiyun);
        // The adapter and onListItemClick read the same items table, so a list position indexes
        // the same row in both.
        setListAdapter(new ItemAdapter(this, items, R.layout.wy_list_item_mywiyun));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The extras are filled for every click, but only the friends and games cases pass this
        // intent on.
        Intent intent = new Intent();
        intent.putExtra("user_id", WiGame.getCurrentUserId());
        intent.putExtra("username", WiGame.getCurrentUser().getUsername());
        // The switch is on the row's title id rather than its position, so reordering the table
        // keeps each row bound to its page. A title with no case here opens nothing.
        switch (items[position][0]) {
        case R.string.wy_item_my_friends:
            WiGame.activityHost.startPage(FriendList.class, intent);
            break;
        case R.string.wy_item_my_games:
            // UserAppList also gets the avatar URL, on top of the id and name set above.
            intent.putExtra("avatar_url", WiGame.getCurrentUser().getAvatarUrl());
            WiGame.activityHost.startPage(UserAppList.class, intent);
            break;
        case R.string.wy_item_my_message:
            WiGame.activityHost.startPage(MessageThreads.class, null);
            break;
        case R.string.wy_item_my_neighbors:
            WiGame.activityHost.startPage(NeighborList.class, null);
            break;
        case R.string.wy_item_system_notice:
            WiGame.activityHost.startPage(NoticeList.class, null);
            break;
        case R.string.wy_item_edit_profile:
            WiGame.activityHost.startPage(ControlPanel.class, null);
            break;
        case R.string.wy_item_help:
            WiGame.activityHost.startPage(FindFriends.class, null);
            break;
        }
    }

    /**
     * Rows of icon, title and hint from a table of resource ids; MyWiYun and WiYun share it.
     */
    static final class ItemAdapter extends BaseAdapter {
        private final ListActivity activity;
        private final int[][] rows;
        private final int layout;

        ItemAdapter(ListActivity activity, int[][] rows, int layout) {
            this.activity = activity;
            this.rows = rows;
            this.layout = layout;
        }

        public int getCount() {
            return rows.length;
        }

        public Object getItem(int position) {
            return rows[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as it is; otherwise the row layout given to the
            // constructor is inflated without a parent.
            View v = convertView != null ? convertView : LayoutInflater.from(activity).inflate(layout, null);
            ((ImageView) v.findViewById(R.id.wy_image)).setImageResource(rows[position][2]);
            ((TextView) v.findViewById(R.id.wy_text)).setText(rows[position][0]);
            TextView hint = (TextView) v.findViewById(R.id.wy_text2);
            // A hint id of 0 hides the hint view so the title takes its place. Visibility is set
            // on every call because a recycled view may still carry the previous row's state.
            hint.setVisibility(rows[position][1] == 0 ? View.GONE : View.VISIBLE);
            // The hint text is only set when there is a resource to show, so no lookup of id 0
            // happens.
            if (rows[position][1] != 0) {
                hint.setText(rows[position][1]);
            }
            return v;
        }
    }
}
