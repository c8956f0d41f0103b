/*
 * Lists the store's catalogues with MyWiYun's shared ItemAdapter. A list position indexes both the
 * items table and the catalogs array, so a click sends the matching catalogue name as the
 * "catalog" extra to StoreAppList, opened through WiGame.activityHost.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

/**
 * Root page of the "social" tab: the store's catalogues, each opening StoreAppList with its
 * catalog extra.
 */
public class WiYun extends ListActivity {
    /**
     * Must stay the same length and order as items: for example, position 2 is the most-popular
     * row and sends "popular".
     */
    private static final String[] catalogs = new String[] { "featured", "friend", "popular", "recommended",
        "developer", "five" };
    // title, hint (0 = none) and icon of each catalogue, in the order of catalogs
    private static final int[][] items = new int[][] {
        { R.string.wy_item_featured_games, R.string.wy_label_about_featured_games, R.drawable.wy_icon_game_store },
        { R.string.wy_item_my_friends_games, R.string.wy_label_find_what_friends_playing, R.drawable.wy_icon_game_store },
        { R.string.wy_item_most_popular, 0, R.drawable.wy_icon_game_store },
        { R.string.wy_item_recently_added, R.string.wy_label_about_recently_added, R.drawable.wy_icon_game_store },
        { R.string.wy_item_developer_apps, R.string.wy_label_see_apps_of_this_developer, R.drawable.wy_icon_game_store },
        { R.string.wy_item_wiyun_five, R.string.wy_label_random_pick_five_games, R.drawable.wy_icon_game_store } };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_wiyun);
        // This is the same adapter as the my social tab, with this page's table and its own row
        // layout.
        setListAdapter(new MyWiYun.ItemAdapter(this, items, R.layout.wy_list_item_wiyun));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent();
        // For example, tapping the last row, position 5, sends "five".
        intent.putExtra("catalog", catalogs[position]);
        WiGame.activityHost.startPage(StoreAppList.class, intent);
    }
}
