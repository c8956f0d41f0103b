/*
 * Shows either a user's games (tab 1) or the game recommendations the current user has received
 * (tab 2), paged 25 at a time from ChallengeApi. The first page is requested in onPostCreate.
 * Responses come back through the EventBus: handle appends page results for codes 32 and 34, and
 * filter applies the outcomes of codes 36, 37 and 38, which clear invitations and add or remove
 * favorites. Each change is posted with runOnUiThread and then redrawn through refreshAdapter.
 * requestId marks the one request this screen is waiting for. selectedPosition carries the touched
 * row from the click, through the context menu, to the chosen action. getCount, getItemAt and
 * getItemViewType must agree on the same position-to-row mapping.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.ButtonStateListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.AppMessage;
import com.wiyun.game.model.GameApp;
import com.wiyun.game.model.User;
import com.wiyun.game.c.TimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the two tab buttons, and registers with the EventBus both as
 * a handler (handle) and as a filter (filter).
 */
public class UserAppList extends ListActivity implements View.OnClickListener, ButtonStateListener,
        EventListener {

    /**
     * Tab for the games list (tabId 1); its selected state is kept equal to tabId == 1.
     */
    private Button tabButton;

    /**
     * Tab for received recommendations (tabId 2); visible only on the current user's own list
     * because the tab bar is hidden otherwise.
     */
    private Button tabButton2;

    /**
     * Loaded recommendation messages, appended a page at a time by handle (code 34) and emptied on
     * a tab switch or a successful clear.
     */
    private List<AppMessage> invitations;

    /**
     * Total size on the server of the list being shown, taken from the last page response; the
     * load-hint row compares it with the loaded count. Both tabs share this field.
     */
    private int totalCount;

    /**
     * Adapter position of the row last clicked or long-pressed; the context menu and every action
     * method cast getItemAt(selectedPosition) to the type they expect.
     */
    private int selectedPosition;

    private FrameLayout contentFrame;

    /**
     * Formats each invitation's sent time relative to now.
     */
    private TimeFormatter textFormatter;

    /**
     * User whose games are listed, from the "user_id" extra; also passed to getUserApps and used
     * to load that user's avatar in the header row.
     */
    private String userId;

    private String userName;

    private String avatarUrl;

    /**
     * Set by onListItemClick just before openContextMenu, so onCreateContextMenu keeps
     * selectedPosition from the click instead of replacing it with the menu info position.
     */
    private boolean contextMenuPending;

    /**
     * Id of the latest request issued here; every new request overwrites it. handle drops
     * responses whose id differs, and filter shows toasts or hides the loading overlay only for a
     * matching id.
     */
    private long requestId;

    /**
     * Loaded games of the viewed user, appended a page at a time by handle (code 32).
     */
    private List<GameApp> apps;

    /**
     * True when the viewed user is the current user; this picks the row layouts, whether the tab
     * bar shows and which context menus are offered.
     */
    private boolean isOwnList;

    /**
     * 1 selects the games tab and 2 the recommendations tab; read by nearly every method to pick
     * which list and row mapping apply.
     */
    private int tabId;

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from opening a search on this screen.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_user_app_list);

        // initData must run before initViews, because initViews reads tabId and isOwnList to set
        // up the tabs.
        initData();
        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The loading overlay stays up until a response handler hides it.
        ImageLoader.showLoading(contentFrame);

        // First page, offset 0 and size 25; the result reaches handle as code 32 for games or code
        // 34 for messages.
        if (tabId == 1) {
            requestId = ChallengeApi.getUserApps(userId, false, 0, 25);
        } else {
            requestId = ChallengeApi.getAppMessages(0, 25);
        }
    }

    /**
     * Registered in initData for the IMAGE_DOWNLOADED broadcast and unregistered in onDestroy.
     */
    private BroadcastReceiver imageReceiver = new AppListImageReceiver(this);

    /**
     * Context menu item ids, numbered from Menu.FIRST; onContextItemSelected maps each one to an
     * action and passes any other id to super.
     */
    static final int ITEM_ADD_TO_FAVORITE = Menu.FIRST;
    static final int ITEM_REMOVE_FROM_FAVORITE = Menu.FIRST + 1;
    static final int ITEM_CLEAR = Menu.FIRST + 2;
    static final int ITEM_CLEAR_ALL = Menu.FIRST + 3;
    static final int ITEM_DASHBOARD = Menu.FIRST + 4;
    static final int ITEM_SHARE = Menu.FIRST + 5;
    static final int ITEM_VIEW = Menu.FIRST + 6;

    private void initData() {
        apps = new ArrayList<GameApp>();
        invitations = new ArrayList<AppMessage>();
        // One cache shared by every row's image loads; its bitmaps are recycled and the map is
        // cleared in onDestroy.
        bitmapCache = new HashMap<String, Bitmap>();
        textFormatter = new TimeFormatter(true);

        Intent intent;
        intent = getIntent();
        userId = intent.getStringExtra("user_id");
        userName = intent.getStringExtra("username");
        avatarUrl = intent.getStringExtra("avatar_url");
        // If the "user_id" extra is missing, userId is null, equals returns false and the screen
        // is treated as another user's list.
        isOwnList = WiGame.getCurrentUserId().equals(userId);
        // With no "init_tab_id" extra the games tab opens.
        tabId = intent.getIntExtra("init_tab_id", 1);
        if (isOwnList) {
            setTitle(R.string.wy_title_my_games);
        } else {
            setTitle(String.format(getString(R.string.wy_title_x_games), intent.getStringExtra("username")));
        }

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);

        // Both registrations are undone in onDestroy; the casts choose which listener role each
        // call receives.
        EventBus.getInstance().addHandler((EventListener) this);
        EventBus.getInstance().addFilter((ButtonStateListener) this);
    }

    /**
     * Returns the data behind an adapter position: a GameApp, an AppMessage, the help string, or
     * null for the header and load-hint rows. It follows the same branches as getItemViewType. For
     * example, another user's list with 3 games has 5 rows: row 0 is the header (null), rows 1 to
     * 3 are apps 0 to 2, and row 4 is the load hint (null).
     */
    private Object getItemAt(int position) {
        if (isOwnList) {
            if (tabId == 1) {
                if (position < apps.size())
                    return apps.get(position);
                else
                    return null;
            } else {
                // With no invitations, getCount gives a single row, so position 0 shows the help
                // text instead of a load hint.
                if (invitations.isEmpty())
                    return getString(R.string.wy_label_no_game_shared);
                else if (position < invitations.size())
                    return invitations.get(position);
                else
                    return null;
            }
        } else {
            if (tabId == 1) {
                switch (position) {
                case 0:
                    return null;
                default:
                    // Row 0 is the user header, so the app index is one less than the position.
                    if ((position - 1) < apps.size())
                        return apps.get(position - 1);
                    else
                        return null;
                }
            } else  {
                if (position < invitations.size())
                    return invitations.get(position);
                else
                    return null;
            }
        }
    }

    /**
     * Gives the row kind for a position: 1 own app, 2 load hint, 3 help, 4 user header, 5
     * invitation, 6 app comparison. The row builders store the same numbers in
     * ViewHolder.viewType, and getView throws on any other value. This is the activity's own
     * method; the adapter does not override the view type methods, so the list treats all rows as
     * one type.
     */
    private int getItemViewType(int position) {
        if (isOwnList) {
            if (tabId == 1) {
                if (position < apps.size())
                    return 1; //AppStyle1
                else
                    return 2; //LoadHint
            } else {
                if (invitations.isEmpty())
                    return 3; //Help
                else if (position < invitations.size())
                    return 5; //Invitation
                else
                    return 2; //LoadHint
            }
        } else {
            if (tabId == 1) {
                switch (position) {
                case 0:
                    return 4; //User
                default:
                    if ((position - 1) < apps.size())
                        return 6; //AppCompare
                    else
                        return 2; //LoadHint
                }
            } else  {
                if (position < invitations.size())
                    return 5; //Invitation
                else
                    return 2; //LoadHint
            }
        }
    }

    /**
     * contentFrame is the activity's content root and hosts the loading overlay. The list
     * registers this activity for context menus, so long presses reach onCreateContextMenu.
     */
    private void initViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);

        tabButton = (Button) findViewById(R.id.wy_button);
        tabButton.setOnClickListener(this);
        tabButton.setSelected(tabId == 1);

        tabButton2 = (Button) findViewById(R.id.wy_button2);
        tabButton2.setOnClickListener(this);
        tabButton2.setSelected(tabId == 2);

        findViewById(R.id.wy_tab_bar).setVisibility(isOwnList ? View.VISIBLE : View.GONE);

        getListView().setOnCreateContextMenuListener(this);
        setListAdapter(new AppListAdapter());
    }

    /**
     * Package-private, so code outside this class in the package can reach it.
     */
    Map<String, Bitmap> bitmapCache; //use LRUCache if too many bitmaps are cached

    /**
     * Adapter whose rows are built by one method per row kind. Because the list reports a single
     * view type, a recycled view of any kind may be passed in. Each builder reuses convertView
     * only when the tag's viewType matches its own kind, and otherwise inflates a new view.
     */
    private final class AppListAdapter extends BaseAdapter {

        private View buildAppStyle1View(View convertView, ViewGroup parent, GameApp item) {
            View v;
            ViewHolder h;

            // Every builder sets a ViewHolder tag, so the cast holds for any recycled row.
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 1) {
                LayoutInflater inflater = LayoutInflater.from(UserAppList.this);
                v = inflater.inflate(R.layout.wy_list_item_app_style1, null);
                h = new ViewHolder();
                h.viewType = 1;
                h.primaryText = (TextView) v.findViewById(R.id.wy_text);
                h.secondaryText = (TextView) v.findViewById(R.id.wy_text2);
                h.badgeImage = (ImageView) v.findViewById(R.id.wy_image2);
                h.badgeImage2 = (ImageView) v.findViewById(R.id.wy_image3);
                v.setTag(h);
            } else {
                v = convertView;
                h = (ViewHolder) v.getTag();
            }

            h.primaryText.setText(item.getName());
            h.secondaryText.setText(String.valueOf(item.getScore()));
            // ImageLoader gets the shared cache, an "app_" prefix with the app id and the icon
            // URL.
            h.badgeImage.setImageBitmap(ImageLoader.loadBitmap(UserAppList.this, bitmapCache, false, "app_", item.getId(), item.getIconUrl()));
            // Badge shown only for favorite games.
            h.badgeImage2.setVisibility(item.isFavorite() ? View.VISIBLE : View.GONE);

            return v;
        }

        private View buildLoadHintView(View convertView, ViewGroup parent) {
            View v;
            ViewHolder h;

            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 2) {
                LayoutInflater inflater = LayoutInflater.from(UserAppList.this);
                v = inflater.inflate(R.layout.wy_list_item_load_hint, null);
                h = new ViewHolder();
                h.viewType = 2;
                h.primaryText = (TextView) v.findViewById(R.id.wy_text);
                h.secondaryText = (TextView) v.findViewById(R.id.wy_text2);
                v.setTag(h);
            } else {
                v = convertView;
                h = (ViewHolder) v.getTag();
            }

            // Loaded count of the tab being shown.
            int count;
            if (tabId == 1)
                count = apps.size();
            else
                count = invitations.size();

            // With 60 in total and 50 loaded, it offers min(10, 25) = 10 more; with 100 in total
            // and 25 loaded it offers 25. Once everything is loaded it shows the no-more text.
            if (count < totalCount) {
                int n = Math.min(totalCount - count, 25);
                h.primaryText.setText(String.format(getString(R.string.wy_label_load_next_x_more), n));
            } else {
                h.primaryText.setText(R.string.wy_label_no_more_to_load);
            }
            h.secondaryText.setText(String.format(getString(R.string.wy_label_showing_x_of_y), count, totalCount));

            return v;
        }

        private View buildInvitationView(View convertView, ViewGroup parent, AppMessage item) {
            View v;
            ViewHolder h;

            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 5) {
                LayoutInflater inflater = LayoutInflater.from(UserAppList.this);
                v = inflater.inflate(R.layout.wy_list_item_game_invitation, null);
                h = new ViewHolder();
                h.viewType = 5;
                h.primaryText = (TextView) v.findViewById(R.id.wy_text);
                h.secondaryText = (TextView) v.findViewById(R.id.wy_text2);
                h.tertiaryText = (TextView) v.findViewById(R.id.wy_text3);
                h.iconImage = (ImageView) v.findViewById(R.id.wy_image);
                h.badgeImage = (ImageView) v.findViewById(R.id.wy_image2);
                v.setTag(h);
            } else {
                v = convertView;
                h = (ViewHolder) v.getTag();
            }

            // Text built from the sender's name and the recommended app's name.
            h.primaryText.setText(String.format(getString(R.string.wy_label_x_recommend_y), item.getUsername(), item.getAppName()));
            h.secondaryText.setText(textFormatter.formatRelativeTime(UserAppList.this, item.getSentTime()));
            h.tertiaryText.setText(item.getMessage());
            // Two images: the sender's avatar (prefix "p_", user id) and the app icon (prefix
            // "app_", app id).
            h.iconImage.setImageBitmap(ImageLoader.loadBitmap(UserAppList.this, bitmapCache, false, "p_", item.getUserId(), item.getAvatarUrl()));
            h.badgeImage.setImageBitmap(ImageLoader.loadBitmap(UserAppList.this, bitmapCache, false, "app_", item.getAppId(), item.getAppIcon()));

            return v;
        }

        private View buildHelpView(View convertView, ViewGroup parent, String item) {
            View v;
            ViewHolder h;

            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 3) {
                LayoutInflater inflater = LayoutInflater.from(UserAppList.this);
                v = inflater.inflate(R.layout.wy_list_item_help, null);
                h = new ViewHolder();
                h.viewType = 3;
                h.primaryText = (TextView) v.findViewById(R.id.wy_text);
                v.setTag(h);
            } else {
                v = convertView;
                h = (ViewHolder) v.getTag();
            }

            h.primaryText.setText(item);

            return v;
        }

        /**
         * Header for another user's list: the title uses userName, iconImage shows the viewed
         * user's avatar and badgeImage shows the current user's avatar.
         */
        private View buildUserView(View convertView, ViewGroup parent) {
            View v;
            ViewHolder h;

            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 4) {
                LayoutInflater inflater = LayoutInflater.from(UserAppList.this);
                v = inflater.inflate(R.layout.wy_list_item_app_user, null);
                h = new ViewHolder();
                h.viewType = 4;
                h.primaryText = (TextView) v.findViewById(R.id.wy_text);
                h.iconImage = (ImageView) v.findViewById(R.id.wy_image);
                h.badgeImage = (ImageView) v.findViewById(R.id.wy_image2);
                v.setTag(h);
            } else {
                v = convertView;
                h = (ViewHolder) v.getTag();
            }

            h.primaryText.setText(String.format(getString(R.string.wy_label_x_games), userName));
            h.iconImage.setImageBitmap(ImageLoader.loadBitmap(UserAppList.this, bitmapCache, false, "p_", userId, avatarUrl));

            User u = WiGame.getCurrentUser();
            h.badgeImage.setImageBitmap(ImageLoader.loadBitmap(UserAppList.this, bitmapCache, false, "p_", u.getUserId(), u.getAvatarUrl()));

            return v;
        }

        /**
         * One game in another user's list: name, thumbnail, that user's score and the current
         * user's score. A negative getMyScore means there is no own score to show, so the number
         * is hidden and badgeImage appears instead; onListItemClick uses the same test to choose
         * its target page.
         */
        private View buildAppCompareView(View convertView, ViewGroup parent, GameApp item) {
            View v;
            ViewHolder h;

            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 6) {
                LayoutInflater inflater = LayoutInflater.from(UserAppList.this);
                v = inflater.inflate(R.layout.wy_list_item_app_compare, null);
                h = new ViewHolder();
                h.viewType = 6;
                h.primaryText = (TextView) v.findViewById(R.id.wy_text);
                h.secondaryText = (TextView) v.findViewById(R.id.wy_text2);
                h.tertiaryText = (TextView) v.findViewById(R.id.wy_text3);
                h.iconImage = (ImageView) v.findViewById(R.id.wy_image);
                h.badgeImage = (ImageView) v.findViewById(R.id.wy_image2);
                h.badgeImage2 = (ImageView) v.findViewById(R.id.wy_image3);
                h.thumbnailImage = (ImageView) v.findViewById(R.id.wy_image5);
                v.setTag(h);
            } else {
                v = convertView;
                h = (ViewHolder) v.getTag();
            }

            h.tertiaryText.setText(item.getName());
            h.thumbnailImage.setImageBitmap(ImageLoader.loadBitmap(UserAppList.this, bitmapCache, false, "app_", item.getId(), item.getIconUrl()));
            h.primaryText.setText(String.valueOf(item.getScore()));
            // Favorite flag shown on iconImage; the isMarked flag is shown on badgeImage2.
            h.iconImage.setVisibility(item.isFavorite() ? View.VISIBLE : View.GONE);
            int score = item.getMyScore();
            if (score >= 0) {
                h.secondaryText.setText(String.valueOf(score));
                h.secondaryText.setVisibility(View.VISIBLE);
                h.badgeImage.setVisibility(View.GONE);
            } else {
                h.secondaryText.setVisibility(View.GONE);
                h.badgeImage.setVisibility(View.VISIBLE);
            }
            h.badgeImage2.setVisibility(item.isMarked() ? View.VISIBLE : View.GONE);

            return v;
        }

        /**
         * Adds the extra rows to the loaded count. On the games tab the own list adds one
         * load-hint row, and another user's list adds the header and the load hint. An empty list
         * still gives 1 or 2 rows. On tab 2 the extra row is the load hint, or the help row when
         * the own list is empty.
         */
        public int getCount() {
            if (tabId == 1)
                return apps.isEmpty() ?
                        (isOwnList ? 1 : 2) :
                            (isOwnList ? apps.size() + 1 : apps.size() + 2);
            else
                return invitations.size() + 1;
        }

        public Object getItem(int position) {
            // Rows get their data through the activity's getItemAt, not through this method.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Chooses a builder by the activity's row kind; the casts depend on getItemAt returning
         * the matching type for that kind.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View ret;

            switch (UserAppList.this.getItemViewType(position)) {
            case 1:
                ret = buildAppStyle1View(convertView, parent, (GameApp) getItemAt(position));
                break;
            case 2:
                ret = buildLoadHintView(convertView, parent);
                break;
            case 3:
                ret = buildHelpView(convertView, parent, (String) getItemAt(position));
                break;
            case 4:
                ret = buildUserView(convertView, parent);
                break;
            case 5:
                ret = buildInvitationView(convertView, parent, (AppMessage) getItemAt(position));
                break;
            case 6:
                ret = buildAppCompareView(convertView, parent, (GameApp) getItemAt(position));
                break;
            default:
                throw new IllegalArgumentException("unknown tag");
            }

            return ret;
        }

    }

    /**
     * getListAdapter is null once onDestroy clears it, so a refresh that comes later does nothing.
     */
    final void refreshAdapter() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null)
            ((BaseAdapter) adapter).notifyDataSetChanged();
    }

    /**
     * Linear search of the loaded games by id; returns null when the game is not loaded or the id
     * is null.
     */
    private GameApp findAppByID(String id) {
        Iterator<GameApp> iterator = apps.iterator();
        GameApp app;

        while (iterator.hasNext()) {
            app = iterator.next();
            if (app.getId().equals(id))
                return app;
        }

        return null;
    }

    /**
     * Recycles each non-null, not yet recycled bitmap, then empties the cache so no recycled
     * bitmap can be handed out again.
     */
    private void recycleBitmaps() {
        Iterator<Bitmap> iterator = bitmapCache.values().iterator();
        Bitmap bitmap;
        while (iterator.hasNext()) {
            bitmap = iterator.next();
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
        bitmapCache.clear();
    }

    @Override
    protected void onDestroy() {
        // The adapter is removed before recycleBitmaps, so no row is left showing a bitmap that is
        // about to be recycled.
        setListAdapter(null);
        ImageLoader.hideLoading(contentFrame);
        unregisterReceiver(imageReceiver);
        EventBus.getInstance().removeHandler((EventListener) this);
        EventBus.getInstance().removeFilter((ButtonStateListener) this);
        
        recycleBitmaps();

        super.onDestroy();
    }

    /**
     * Stores the position, then acts on the row kind. Own app rows and invitation rows open the
     * context menu, comparison rows open a page, and the load hint fetches the next page. Header
     * and help rows do nothing.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        selectedPosition = position;
        switch (getItemViewType(position)) {
        case 1:
            contextMenuPending = true;
            openContextMenu(l);
            break;
        case 6:
            {
                GameApp app = (GameApp) getItemAt(position);
                // Dashboard when the current user has a score for this game, otherwise the game's
                // detail page; both get app_id and app_name.
                if (app.getMyScore() >= 0) {
                    Intent intent = new Intent();
                    intent.putExtra("app_id", app.getId());
                    intent.putExtra("app_name", app.getName());
                    WiGame.activityHost.startPage(Dashboard.class, intent);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("app_id", app.getId());
                    intent.putExtra("app_name", app.getName());
                    WiGame.activityHost.startPage(AppDetail.class, intent);
                }
            }
            break;
        case 2:
            loadMore();
            break;
        case 5:
            contextMenuPending = true;
            openContextMenu(l);
            break;
        }
    }

    /**
     * The offset is the number already loaded and the page size is 25; nothing is sent when all
     * items are loaded. For example, with 50 of 60 games loaded, it requests offset 50, and the
     * response appends the last 10.
     */
    private void loadMore() {
        if (tabId == 1) {
            if (totalCount > apps.size()) {
                ImageLoader.showLoading(contentFrame);
                requestId = ChallengeApi.getUserApps(userId, false, apps.size(), 25);
            }
        } else {
            if (invitations.size() < totalCount) {
                ImageLoader.showLoading(contentFrame);
                requestId = ChallengeApi.getAppMessages(invitations.size(), 25);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // a menu opened by an item click keeps the position stored by that click
        if (acmi != null && !contextMenuPending) {
            selectedPosition = acmi.position;
        }

        // Only own app rows (kind 1) and invitation rows (kind 5) get items; any other kind leaves
        // the menu empty.
        switch (getItemViewType(selectedPosition)) {
        case 1:
            if (isOwnList) {
                if (!WiGame.useOldHome) {
                    HomeV3.contextActivity = this;
                }

                GameApp app = (GameApp) getItemAt(selectedPosition);
                // The menu offers remove or add depending on the game's current favorite flag.
                if (app.isFavorite()) {
                    menu.add(0, ITEM_REMOVE_FROM_FAVORITE, 0, R.string.wy_context_item_remove_from_favorite);
                } else {
                    menu.add(0, ITEM_ADD_TO_FAVORITE, 0, R.string.wy_context_item_add_to_favorite);
                }

                menu.add(0, ITEM_DASHBOARD, 0, R.string.wy_context_item_enter_app_dashboard);
                menu.add(0, ITEM_SHARE, 0, R.string.wy_context_item_share_app);
            }
            break;
        case 5:
            {
                if (!WiGame.useOldHome) {
                    HomeV3.contextActivity = this;
                }

                menu.add(0, ITEM_VIEW, 0, R.string.wy_context_item_view_app);
                menu.add(0, ITEM_CLEAR, 0, R.string.wy_context_item_clear);
                menu.add(0, ITEM_CLEAR_ALL, 0, R.string.wy_context_item_clear_all);
            }
            break;
        }

        // Reset so that the next long press takes its position from the menu info.
        contextMenuPending = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for the ids handled here.
        switch (item.getItemId()) {
        case ITEM_ADD_TO_FAVORITE:
            addToFavorite();
            break;
        case ITEM_REMOVE_FROM_FAVORITE:
            removeFromFavorite();
            break;
        case ITEM_CLEAR:
            dismissInvitation();
            break;
        case ITEM_CLEAR_ALL:
            dismissAllInvitations();
            break;
        case ITEM_DASHBOARD:
            openDashboard();
            break;
        case ITEM_SHARE:
            shareGame();
            break;
        case ITEM_VIEW:
            openAppDetail();
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sends the add request with the shared overlay shown; filter (code 37) sets the flag and, for
     * this request, hides the overlay and shows a toast.
     */
    private void addToFavorite() {
        GameApp item = (GameApp) getItemAt(selectedPosition);
        ImageLoader.showLoading(contentFrame);
        requestId = ChallengeApi.addFavoriteApp(item.getId(), null);
    }

    /**
     * filter (code 38) clears the flag and reports the result for this request.
     */
    private void removeFromFavorite() {
        GameApp item = (GameApp) getItemAt(selectedPosition);
        ImageLoader.showLoading(contentFrame);
        requestId = ChallengeApi.removeFavoriteApp(item.getId());
    }

    /**
     * Clears one message by its message id; after a success filter empties the list and reloads it
     * from page one.
     */
    private void dismissInvitation() {
        AppMessage item = (AppMessage) getItemAt(selectedPosition);
        ImageLoader.showLoading(contentFrame);
        requestId = ChallengeApi.clearAppMessage(item.getMessageId());
    }

    /**
     * Passes a null message id, which clears every message through the same call.
     */
    private void dismissAllInvitations() {
        ImageLoader.showLoading(contentFrame);
        requestId = ChallengeApi.clearAppMessage(null);
    }

    /**
     * Opens the dashboard of the game in the selected own row.
     */
    private void openDashboard() {
        GameApp app = (GameApp) getItemAt(selectedPosition);
        Intent intent = new Intent();
        intent.putExtra("app_id", app.getId());
        intent.putExtra("app_name", app.getName());
        WiGame.activityHost.startPage(Dashboard.class, intent);
    }

    /**
     * Opens the share page for the game in the selected own row.
     */
    private void shareGame() {
        GameApp app = (GameApp) getItemAt(selectedPosition);
        Intent intent = new Intent();
        intent.putExtra("app_id", app.getId());
        intent.putExtra("app_name", app.getName());
        WiGame.activityHost.startPage(ShareGame.class, intent);
    }

    private void openAppDetail() {
        AppMessage item = (AppMessage) getItemAt(selectedPosition);
        Intent intent = new Intent();
        intent.putExtra("app_id", item.getAppId());
        intent.putExtra("app_name", item.getAppName());
        WiGame.activityHost.startPage(AppDetail.class, intent);

        // as this screen's request, its success reloads the invitations left
        requestId = ChallengeApi.clearAppMessage(item.getMessageId());
    }

    /**
     * One holder shape for every row kind; each builder fills only the views its layout has, and
     * viewType tells whether a recycled row fits.
     */
    private static final class ViewHolder {
        int viewType;
        TextView primaryText;
        TextView secondaryText;
        TextView tertiaryText;
        ImageView iconImage;
        ImageView badgeImage;
        ImageView badgeImage2;
        ImageView thumbnailImage;
    }

    /**
     * Takes page results: code 32 carries a List of GameApp and code 34 a List of AppMessage.
     * Responses whose requestId is not the current one are ignored. List and view changes are
     * posted with runOnUiThread.
     */
    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        case 32:
            if (response.requestId != requestId) break;

            // A failed page load shows the error text carried in response.data and closes the
            // screen.
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(UserAppList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // totalCount is replaced by the server's figure and the page is appended
                        // after the rows already loaded.
                        totalCount = response.totalCount;
                        List<GameApp> newApps = (List<GameApp>) response.data;
                        apps.addAll(newApps);

                        ImageLoader.hideLoading(contentFrame);
                        refreshAdapter();
                    }
                });
            }
            break;
        case 34:
            if (response.requestId != requestId) break;

            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(UserAppList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        totalCount = response.totalCount;
                        List<AppMessage> newInvitations = (List<AppMessage>) response.data;
                        invitations.addAll(newInvitations);

                        ImageLoader.hideLoading(contentFrame);
                        refreshAdapter();
                    }
                });
            }
            break;
        }
    }

    /**
     * Takes clear results (36) and favorite add or remove results (37, 38) with any requestId.
     * List state is updated for every successful response, but toasts, hiding the overlay and the
     * reload apply only when the id matches this screen's request. A failure changes no list
     * state.
     */
    @Override
    public void filter(final ApiResponse response) {
        switch (response.requestCode) {
        case 36:
            if (response.failed) {
                if (response.requestId == requestId) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ImageLoader.hideLoading(contentFrame);
                            Toast.makeText(UserAppList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return;
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    // The invitation list is emptied and redrawn on any successful clear. Only
                    // this screen's own request leads to a reload from offset 0 and a fetch of the
                    // current user.
                    totalCount = 0;
                    invitations.clear();
                    refreshAdapter();
                    if (response.requestId == requestId) {
                        requestId = ChallengeApi.getAppMessages(0, 25);
                        ChallengeApi.getUser(WiGame.getCurrentUserId());
                    }
                }
            });
            break;

        case 37:
            if (response.failed) {
                if (response.requestId == requestId) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ImageLoader.hideLoading(contentFrame);
                            Toast.makeText(UserAppList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return;
            }
            // Favorite flags are kept only on the own list; the app is found by the
            // "favorite_app_id" extra, and nothing changes if that game is not loaded.
            if (TextUtils.equals(userId, WiGame.getCurrentUserId())) {
                GameApp item = findAppByID(response.getExtra("favorite_app_id"));
                if (item != null) {
                    item.setFavorite(true);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshAdapter();
                        }
                    });
                }
            }
            if (response.requestId == requestId) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ImageLoader.hideLoading(contentFrame);
                        Toast.makeText(UserAppList.this, R.string.wy_toast_app_is_added_to_favorited, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            break;
        case 38:
            if (response.failed) {
                if (response.requestId == requestId) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ImageLoader.hideLoading(contentFrame);
                            Toast.makeText(UserAppList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return;
            }

            // Same as code 37, but the flag is cleared.
            if (TextUtils.equals(userId, WiGame.getCurrentUserId())) {
                GameApp item = findAppByID(response.getExtra("favorite_app_id"));
                if (item != null) {
                    item.setFavorite(false);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshAdapter();
                        }
                    });
                }
            }
            if (response.requestId == requestId) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ImageLoader.hideLoading(contentFrame);
                        Toast.makeText(UserAppList.this, R.string.wy_toast_app_is_removed_from_favorite, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    /**
     * Acts only on a tab button that is not already selected. It moves the selection, empties the
     * new tab's list, redraws and requests page one of that tab with the overlay shown.
     */
    @Override
    public void onClick(View v) {
       int id = v.getId();
       if ((id == R.id.wy_button || id == R.id.wy_button2) && !v.isSelected()) {
           tabButton.setSelected(false);
           tabButton2.setSelected(false);
           v.setSelected(true);

           if (id == R.id.wy_button) {
               ImageLoader.showLoading(contentFrame);
               tabId = 1;
               apps.clear();
               refreshAdapter();
               requestId = ChallengeApi.getUserApps(userId, false, 0, 25);
           } else {
               ImageLoader.showLoading(contentFrame);
               tabId = 2;
               totalCount = 0;
               invitations.clear();
               refreshAdapter();
               requestId = ChallengeApi.getAppMessages(0, 25);
           }
       }
    }

}
