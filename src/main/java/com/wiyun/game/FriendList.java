/*
 * An Android list screen that shows a user's friends or, for the current user only, their pending
 * friend invitations, switching on tabId (1 = friends, 2 = invitations). Loading is asynchronous:
 * onPostCreate, tab clicks and menu actions send ChallengeApi requests and keep the returned id in
 * requestId, and EventBus later delivers an ApiResponse to handle (list loads) or filter (accept,
 * decline and friend-change events). Those callbacks change friends, invitations and
 * invitationTotal on the UI thread, then call refreshList so FriendAdapter rebuilds its rows from
 * those fields. onUsersLoaded sorts friends and fills sectionOffsets, which drives the fast-scroll
 * letter index. initState registers a broadcast receiver and EventBus listeners; onDestroy removes
 * them and recycles the cached avatar bitmaps.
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
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.ButtonStateListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.c.PinyinHelper;
import com.wiyun.game.c.TimeFormatter;
import com.wiyun.game.model.ChatMessage;
import com.wiyun.game.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Displays the friend list of a user.</p>
 */
public class FriendList extends ListActivity implements View.OnClickListener, ButtonStateListener, EventListener {
    /**
     * Registered in initState for the "com.wiyun.game.IMAGE_DOWNLOADED" broadcast and unregistered
     * in onDestroy, so it receives only while the activity exists.
     */
    private BroadcastReceiver receiver = new ImageDownloadReceiver(this);
    /**
     * Id of the user whose friends are listed, read from the "user_id" extra; it is passed to
     * every friend and invitation request.
     */
    private String userId;
    /**
     * True when userId equals the current user's id; it shows the tab and search bars and picks
     * the empty-list message.
     */
    private boolean isSelf;
    private List<User> friends;
    private List<ChatMessage> invitations;
    /**
     * 1 selects the friends tab; getCount, getViewType and getItemAt treat any other value as the
     * invitations tab.
     */
    private int tabId;
    /**
     * Server-reported invitation count from the last page response; it can exceed
     * invitations.size() while pages remain, and single accepts or declines decrement it.
     */
    private int invitationTotal;
    /**
     * One entry per SECTION_LABELS label, holding the first list position of that letter or of the
     * next letter that has friends.
     */
    private int[] sectionOffsets;
    private Button myFriendsTab;
    private Button invitationsTab;
    /**
     * Id of the latest request; handle drops responses whose id differs, so a late reply to an
     * abandoned tab is ignored.
     */
    private long requestId;
    private FrameLayout contentView;
    /**
     * Filled through ImageLoader.loadBitmap while rows are drawn, and emptied with each bitmap
     * recycled in recycleAvatars.
     */
    Map<String, Bitmap> avatarCache;
    private TimeFormatter timeFormatter;
    /**
     * Position of the row whose context menu is open; acceptInvitation and declineInvitation read
     * it when a menu item is chosen.
     */
    private int contextPosition;
    /**
     * Index 0 ("#") holds names with an empty pinyin, and indexes 1 to 26 hold the letters a to z
     * as computed in onUsersLoaded.
     */
    static final String[] SECTION_LABELS =
        {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Orders friends in onUsersLoaded; the section offsets built after the sort rely on this order
     * matching the letter order.
     */
    private Comparator<User> friendComparator = new FriendComparator(this);

    /**
     * Builds four row kinds chosen by getViewType, and reads list data through getItemAt because
     * getItem always returns null. Section lookups come from the sectionOffsets array.
     */
    private final class FriendAdapter extends BaseAdapter implements SectionIndexer {
        private View getFriendView(View convertView, ViewGroup parent, User friend) {
            ViewHolder vh;
            // getViewTypeCount is not overridden, so ListView may hand back a row of any kind; the
            // row is reused only when its holder's viewType matches, and otherwise a new one is
            // inflated.
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 1) {
                final LayoutInflater inflater = LayoutInflater.from(FriendList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_friend, null);

                vh = new ViewHolder();
                vh.viewType = 1;
                vh.nameView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.subView = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.detailView = (TextView) convertView.findViewById(R.id.wy_text3);
                vh.statView = (TextView) convertView.findViewById(R.id.wy_text4);
                vh.avatarView = (ImageView) convertView.findViewById(R.id.wy_image);
                vh.avatarView2 = (ImageView) convertView.findViewById(R.id.wy_image2);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.nameView.setText(friend.getUsername());
            // The second text line is shown only for friends whose state is 1 and hidden for every
            // other value.
            vh.subView.setVisibility(friend.getState() == 1 ? View.VISIBLE : View.GONE);
            if (TextUtils.isEmpty(friend.getLastAppName())) {
                vh.detailView.setVisibility(View.GONE);
            } else {
                vh.detailView.setVisibility(View.VISIBLE);
                vh.detailView.setText(String.format(getString(R.string.wy_label_last_played_x), friend.getLastAppName()));
            }
            vh.statView.setText(String.valueOf(friend.getPoint()));
            vh.avatarView.setImageResource(ImageLoader.getPlatformIcon(friend.getPlatform()));

            // The "p_" prefix, user id and avatar URL go to ImageLoader along with avatarCache,
            // and the returned bitmap is set on the second image as it is.
            Bitmap bmp = ImageLoader.loadBitmap(FriendList.this, avatarCache, false, "p_", friend.getUserId(),
                friend.getAvatarUrl());
            vh.avatarView2.setImageBitmap(bmp);

            return convertView;
        }

        private View getInvitationView(View convertView, ViewGroup parent, ChatMessage invitation) {
            ViewHolder vh;
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 4) {
                final LayoutInflater inflater = LayoutInflater.from(FriendList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_friend_invitation, null);

                vh = new ViewHolder();
                vh.viewType = 4;
                vh.nameView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.subView = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.detailView = (TextView) convertView.findViewById(R.id.wy_text3);
                vh.avatarView = (ImageView) convertView.findViewById(R.id.wy_image);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            vh.nameView.setText(String.format(getString(R.string.wy_label_x_want_to_add_you),
                invitation.getUsername()));
            String s = timeFormatter.formatRelativeTime(FriendList.this, invitation.getSentTime());
            vh.subView.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            vh.subView.setText(s);
            vh.detailView.setVisibility(TextUtils.isEmpty(invitation.getMessage()) ? View.GONE : View.VISIBLE);
            vh.detailView.setText(invitation.getMessage());

            Bitmap bmp = ImageLoader.loadBitmap(FriendList.this, avatarCache, false, "p_", invitation.getUserId(),
                invitation.getAvatarUrl());
            vh.avatarView.setImageBitmap(bmp);

            return convertView;
        }

        private View getHintView(View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 2) {
                final LayoutInflater inflater = LayoutInflater.from(FriendList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_load_hint, null);

                vh = new ViewHolder();
                vh.viewType = 2;
                vh.nameView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.subView = (TextView) convertView.findViewById(R.id.wy_text2);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // The next page is capped at 25, the same page size that loadMoreInvitations requests:
            // with a total of 60 and 50 loaded it says 10 more, and with 25 loaded it says 25.
            if (invitations.size() < invitationTotal) {
                int nextCount = Math.min(invitationTotal - invitations.size(), 25);
                vh.nameView.setText(String.format(getString(R.string.wy_label_load_next_x_more), nextCount));
            } else {
                vh.nameView.setText(R.string.wy_label_no_more_to_load);
            }
            // Also shows loaded versus total, for example 25 of 60.
            vh.subView.setText(String.format(getString(R.string.wy_label_showing_x_of_y), invitations.size(), invitationTotal));

            return convertView;
        }

        private View getHelpView(View convertView, ViewGroup parent, String helpMessage) {
            ViewHolder vh;
            if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 3) {
                final LayoutInflater inflater = LayoutInflater.from(FriendList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_help, null);

                vh = new ViewHolder();
                vh.viewType = 3;
                vh.nameView = (TextView) convertView.findViewById(R.id.wy_text);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.nameView.setText(helpMessage);

            return convertView;
        }

        @Override
        public int getCount() {
            // An empty friends tab still has one help row. The invitations tab always has one
            // extra row: the load-more hint after the invitations, or the help row when there are
            // none (0 + 1).
            return tabId == 1 ? (friends.isEmpty() ? 1 : friends.size()) : invitations.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Always null; getView and the click handlers call the outer getItemAt instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            // The kind comes from the outer getViewType, and each branch casts getItemAt's result
            // to that kind's type; an unknown kind throws.
            switch (getViewType(position)) {
            case 1:
                result = getFriendView(convertView, parent, (User) getItemAt(position));
                break;
            case 2:
                result = getHintView(convertView, parent);
                break;
            case 4:
                result = getInvitationView(convertView, parent, (ChatMessage) getItemAt(position));
                break;
            case 3:
                result = getHelpView(convertView, parent, (String) getItemAt(position));
                break;
            default:
                throw new IllegalArgumentException("unknown tag");
            }

            return result;
        }

        public int getPositionForSection(int section) {
            // Looks the offset up directly, so the section must be between 0 and 26.
            return sectionOffsets[section];
        }

        public int getSectionForPosition(int position) {
            int section = 0;
            // Walks forward while the next section starts at or before the position, so empty
            // sections, which share their successor's offset, are skipped. With offsets [0, 0, 3,
            // ...] and position 2, section 1 starts at 0, which is 2 or less, but section 2 starts
            // at 3, so the result is 1.
            while (section + 1 < sectionOffsets.length && sectionOffsets[section + 1] <= position) {
                section++;
            }
            return section;
        }

        public Object[] getSections() {
            return SECTION_LABELS;
        }

    }

    /**
     * Caches each row's child views; fields a layout lacks stay null, and viewType records which
     * layout the row was inflated from.
     */
    private static final class ViewHolder {

        TextView nameView;
        TextView subView;
        TextView detailView;
        TextView statView;
        ImageView avatarView;
        ImageView avatarView2;
        int viewType;
    }

    // 1 = friend, 2 = load more hint, 3 = help text, 4 = invitation
    private int getViewType(int position) {
        // An empty list gives a help row on either tab. On the invitations tab, positions below
        // the list size are invitations and the position equal to the size is the load-more hint.
        return tabId == 1 ? (friends.isEmpty() ? 3 : 1) : (invitations.isEmpty() ? 3
            : (position < invitations.size() ? 4 : 2));
    }

    /**
     * Linear search by message id that returns the first match, or null when no loaded invitation
     * has that id.
     */
    private ChatMessage findInvitation(String invitationId) {
        ChatMessage invitation = null;
        for (Iterator<ChatMessage> iter = invitations.iterator(); iter.hasNext();) {
            ChatMessage obj = iter.next();
            if (obj.getMessageId().equals(invitationId)) {
                invitation = obj;
                break;
            }
        }
        return invitation;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicking a tab that is already selected does nothing. Otherwise the old list is cleared
        // and redrawn before the new request goes out, so old rows never show under the new tab.
        if (id == R.id.wy_tab || id == R.id.wy_tab2) {
            if (!v.isSelected()) {
                myFriendsTab.setSelected(false);
                invitationsTab.setSelected(false);
                v.setSelected(true);

                if (id == R.id.wy_tab) {
                    ImageLoader.showLoading(contentView);
                    tabId = 1;
                    friends.clear();
                    getListView().setFastScrollEnabled(true);
                    refreshList();

                    // Overwriting requestId makes handle ignore any reply still pending for the
                    // other tab.
                    requestId = ChallengeApi.getFriends(userId);
                } else {
                    ImageLoader.showLoading(contentView);
                    tabId = 2;
                    invitationTotal = 0;
                    invitations.clear();
                    getListView().setFastScrollEnabled(false);
                    refreshList();

                    // The first page starts at offset 0 and asks for 25 invitations.
                    requestId = ChallengeApi.getFriendInvitations(userId, 0, 25);
                }
            }

        } else if (id == R.id.wy_button) {
            // The search button opens the SearchUser page through the shared activity host with no
            // extras.
            WiGame.activityHost.startPage(SearchUser.class, null);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_friend_list);

        // initState runs first because bindViews reads tabId and isSelf to set the tab selection
        // and bar visibility.
        initState();
        bindViews();
    }

    private void initState() {
        friends = new ArrayList<User>();
        invitations = new ArrayList<ChatMessage>();
        avatarCache = new HashMap<String, Bitmap>();
        sectionOffsets = new int[SECTION_LABELS.length];
        timeFormatter = new TimeFormatter(true);

        final Intent startIntent = getIntent();
        userId = startIntent.getStringExtra("user_id");
        // equals is called on the current user's id, so a missing "user_id" extra gives false, not
        // an exception here.
        isSelf = WiGame.getCurrentUserId().equals(userId);
        // With no "init_tab_id" extra the friends tab (1) opens.
        tabId = startIntent.getIntExtra("init_tab_id", 1);
        if (isSelf) {
            setTitle(R.string.wy_title_my_friends);
        } else {
            setTitle(String.format(getString(R.string.wy_title_x_friends), startIntent.getStringExtra("username")));
        }

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(receiver, filter);
        // Registers as both an EventListener and a ButtonStateListener, so responses reach handle
        // and filter; both are removed in onDestroy.
        EventBus.getInstance().addHandler((EventListener) this);
        EventBus.getInstance().addFilter((ButtonStateListener) this);
    }

    private void bindViews() {
        contentView = (FrameLayout) findViewById(android.R.id.content);
        myFriendsTab = (Button) findViewById(R.id.wy_tab);
        myFriendsTab.setOnClickListener(this);
        myFriendsTab.setSelected(tabId == 1);
        invitationsTab = (Button) findViewById(R.id.wy_tab2);
        invitationsTab.setOnClickListener(this);
        invitationsTab.setSelected(tabId == 2);
        Button searchUserButton = (Button) findViewById(R.id.wy_button);
        searchUserButton.setOnClickListener(this);
        // The tab and search bars appear only on your own list, so another user's invitations can
        // never be opened from here.
        findViewById(R.id.wy_tab_bar).setVisibility(isSelf ? View.VISIBLE : View.GONE);
        findViewById(R.id.wy_button_bar).setVisibility(isSelf ? View.VISIBLE : View.GONE);

        // Lets long presses on rows reach onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);

        setListAdapter(new FriendAdapter());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Starts the first load for whichever tab the intent selected, once the views are bound.
        ImageLoader.showLoading(contentView);
        if (tabId == 1) {
            requestId = ChallengeApi.getFriends(userId);
        } else {
            requestId = ChallengeApi.getFriendInvitations(userId, 0, 25);
        }
    }

    /**
     * Checks for null because onDestroy detaches the adapter. Callers running off the UI thread
     * wrap this call in runOnUiThread.
     */
    final void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Returning false stops the search key from opening search on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        //disable
        return false;
    }

    /**
     * Recycles each cached bitmap that is non-null and not yet recycled, then empties the map.
     */
    private void recycleAvatars() {
        for (Iterator<Bitmap> iter = avatarCache.values().iterator(); iter.hasNext();) {
            Bitmap bmp = iter.next();
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        avatarCache.clear();
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter first stops the list from binding rows to bitmaps that
        // recycleAvatars is about to recycle.
        setListAdapter(null);

        ImageLoader.hideLoading(contentView);
        unregisterReceiver(receiver);
        EventBus.getInstance().removeHandler((EventListener) this);
        EventBus.getInstance().removeFilter((ButtonStateListener) this);
        recycleAvatars();

        super.onDestroy();
    }

    /**
     * Despite its name, this sends the accept-all-invitations request and stores its id, so the
     * matching response in filter shows its toast and hides loading.
     */
    private void requestFriends() {
        ImageLoader.showLoading(contentView);
        requestId = ChallengeApi.acceptAllInvitations();
    }

    /**
     * Despite its name, this sends the decline-all-invitations request and stores its id for the
     * same matching in filter.
     */
    private void requestInvitations() {
        ImageLoader.showLoading(contentView);
        requestId = ChallengeApi.declineAllInvitations();
    }

    /**
     * contextPosition must point at an invitation row; onCreateContextMenu adds menu items only
     * for rows of kind 4, which ensures this.
     */
    private void acceptInvitation() {
        final ChatMessage invitation = (ChatMessage) getItemAt(contextPosition);
        ImageLoader.showLoading(contentView);
        requestId = ChallengeApi.acceptInvitation(invitation.getMessageId());
    }

    private void declineInvitation() {
        final ChatMessage invitation = (ChatMessage) getItemAt(contextPosition);
        ImageLoader.showLoading(contentView);
        requestId = ChallengeApi.declineInvitation(invitation.getMessageId());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {

        // The position is saved before the check, but menu items are added only for invitation
        // rows on tab 2, so other rows get an empty menu.
        contextPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        if (tabId == 2 && getViewType(contextPosition) == 4) {
            if (!WiGame.useOldHome) {
                HomeV3.contextActivity = this;
            }
            menu.add(0, 1, 0, R.string.wy_context_item_accept);
            // The accept-all and decline-all items appear only when more than one invitation is
            // loaded.
            if (invitations.size() > 1) {
                menu.add(0, 2, 0, R.string.wy_context_item_accept_all);
            }
            menu.add(0, 3, 0, R.string.wy_context_item_decline);
            if (invitations.size() > 1) {
                menu.add(0, 4, 0, R.string.wy_context_item_decline_all);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 1 to 4 match the items added in onCreateContextMenu, and any other id goes to the
        // superclass.
        switch (item.getItemId()) {
        case 1:
            acceptInvitation();
            break;

        case 2:
            //accept all
            requestFriends();
            break;

        case 3:
            declineInvitation();
            break;

        case 4:
            //decline all
            requestInvitations();
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A friend row opens that user's dashboard, the hint row loads the next page, an
        // invitation row opens the same menu as a long press, and help rows do nothing.
        switch (getViewType(position)) {
        case 1:
            final User user = (User) getItemAt(position);
            final Intent intent = new Intent();
            intent.putExtra("user_id", user.getUserId());
            intent.putExtra("username", user.getUsername());
            intent.putExtra("avatar_url", user.getAvatarUrl());
            WiGame.activityHost.startPage(UserDashboard.class, intent);
            break;
        case 2:
            loadMoreInvitations();
            break;
        case 4:
            // Saved before the menu opens so that accept and decline act on the tapped row.
            contextPosition = position;
            openContextMenu(v);
            break;
        }
    }

    /**
     * The offset is the number already loaded, so with 25 of 60 loaded the request asks for 25
     * starting at 25. Nothing is sent once everything is loaded.
     */
    private void loadMoreInvitations() {
        if (invitations.size() < invitationTotal) {
            ImageLoader.showLoading(contentView);
            requestId = ChallengeApi.getFriendInvitations(userId, invitations.size(), 25);
        }
    }

    /**
     * Mirrors getViewType. Empty lists return a help string, with separate friends-tab wording for
     * your own list and someone else's. Otherwise it returns the friend or the invitation, or null
     * at the hint position.
     */
    private Object getItemAt(int position) {
        return tabId == 1 ? (friends.isEmpty() ? (isSelf ? getString(R.string.wy_label_you_have_no_friends)
            : getString(R.string.wy_label_user_has_no_friends)) : friends.get(position)) : (invitations.isEmpty() ? getString(R.string.wy_label_no_friend_invitations)
            : (position < invitations.size() ? 
                        invitations.get(position) : null));
    }

    /**
     * Users are appended only on the friends tab, but the pinyin assignment, sort and offset
     * rebuild below run on either tab.
     */
    private void onUsersLoaded(List<User> friends) {
        if (tabId == 1) {
            this.friends.addAll(friends);
        }

        for (Iterator<User> iter = friends.iterator(); iter.hasNext();) {
            User user = iter.next();
            // Only the newly loaded users get pinyin here; users already in the list kept theirs
            // from earlier loads.
            user.setPinyin(PinyinHelper.toPinyin(user.getUsername()));
        }
        Collections.sort(this.friends, friendComparator);

        //sort indexes
        int sectionOffset = 0;
        int lastSection = 0;
        int section;
        // Section "#" always starts at position 0.
        sectionOffsets[0] = sectionOffset;
        for (Iterator<User> iter = this.friends.iterator(); iter.hasNext();) {
            User u = iter.next();
            // An empty pinyin maps to 0 ("#"); otherwise the first character minus 'a' plus 1, so
            // "li" gives 11 + 1 = 12, "L". The next line caps values above 26, and values of 0 or
            // less never exceed lastSection, so they stay in the current section.
            section = (TextUtils.isEmpty(u.getPinyin()) ? 0 : ((u.getPinyin().charAt(0) - 'a') + 1));
            section = Math.min(SECTION_LABELS.length - 1, section);
            // When a later section begins, every section from lastSection + 1 up to it gets the
            // current position. For "an", "bo", "di" this gives A = 0, B = 1, and C = D = 2, so
            // empty letters jump to the next occupied one.
            if (section > lastSection) {
                for (int i = lastSection + 1; i <= section; i++) {
                    sectionOffsets[i] = sectionOffset;
                }
                lastSection = section;
            }
            sectionOffset++;
        }
        // Letters after the last friend's section point one past the end, at the list size; with
        // the three names above, E to Z get 3.
        for (int i = lastSection + 1; i < sectionOffsets.length; i++) {
            sectionOffsets[i] = sectionOffset;
        }

        // The list is redrawn, fast scrolling turned on and loading hidden on the UI thread once
        // the offsets are ready.
        runOnUiThread(new Runnable() {
                public void run() {
                    getListView().setFastScrollEnabled(true);
                    refreshList();
                    ImageLoader.hideLoading(contentView);
                }
            });
    }

    @Override
    public void handle(final ApiResponse response) {
        // Only the reply to the latest request is used. On failure the response data is shown as a
        // toast and the activity closes; on success the data is cast without a check to the
        // expected list type.
        switch (response.requestCode) {
        case 24:
            // friends loaded
            if (response.requestId == requestId) {
                if (response.failed) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(FriendList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    final List<User> users = (List<User>) response.data;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onUsersLoaded(users);
                        }
                    });
                }
            }
            break;

        case 25:
            // friend invitations loaded
            if (response.requestId == requestId) {
                if (response.failed) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(FriendList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    //load succeeded
                    final List<ChatMessage> newInvitations = (List<ChatMessage>) response.data;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The total is replaced by the server's count on every page, while the
                            // loaded invitations are appended.
                            invitationTotal = response.totalCount;
                            invitations.addAll(newInvitations);
                            getListView().setFastScrollEnabled(false);
                            refreshList();
                            ImageLoader.hideLoading(contentView);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public void filter(final ApiResponse response) {
        switch (response.requestCode) {
        case 27:
            // friend list of a user changed
            if (!response.failed) {
                String buttonId = response.getExtra("user_id");
                // Reloads the friends tab from scratch when viewing your own list or when the
                // event's "user_id" extra matches the listed user; on the invitations tab nothing
                // happens.
                if ((TextUtils.equals(userId, WiGame.getCurrentUserId()) || TextUtils.equals(buttonId, userId))
                    && tabId == 1) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            ImageLoader.showLoading(contentView);
                            friends.clear();
                            getListView().setFastScrollEnabled(true);
                            refreshList();
                            //sync
                            requestId = ChallengeApi.getFriends(userId);
                        }
                    });
                }
            }
            break;

        case 30:
            // invitation declined
            if (!response.failed) {
                // The lookup runs on the calling thread, but the removal and decrement are posted
                // to the UI thread. They happen for any successful decline, including one started
                // elsewhere.
                final ChatMessage invitation = findInvitation(response.getExtra("invitation_id"));
                if (invitation != null) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            invitations.remove(invitation);
                            invitationTotal--;
                            refreshList();
                        }
                    });
                }

                if (response.requestId == requestId) {
                    // After this screen's own decline succeeds, the current user's friends are
                    // synced and a confirmation is shown.
                    ChallengeApi.syncFriends(WiGame.getCurrentUserId());
                    runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(FriendList.this, R.string.wy_toast_friend_invitation_is_declined, Toast.LENGTH_SHORT).show();
                            ImageLoader.hideLoading(contentView);
                        }
                    });
                }
            } else {
                if (response.requestId == requestId) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(FriendList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            ImageLoader.hideLoading(contentView);
                        }
                    });
                }
            }
            break;

        case 31:
            // all invitations declined
            if (!response.failed) {
                if (response.requestId == requestId) {
                    ChallengeApi.syncFriends(WiGame.getCurrentUserId());
                    runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(FriendList.this, R.string.wy_toast_friend_invitation_is_declined, Toast.LENGTH_SHORT).show();
                            invitations.clear();
                            invitationTotal = 0;
                            refreshList();
                            ImageLoader.hideLoading(contentView);
                        }
                    });
                } else {
                    // A decline-all started elsewhere still empties the list, but shows no toast
                    // and leaves the loading indicator as it is.
                    runOnUiThread(new Runnable() {

                        public void run() {
                            invitations.clear();
                            invitationTotal = 0;
                            refreshList();
                        }
                    });
                }
            } else {
                if (response.requestId == requestId) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(FriendList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            ImageLoader.hideLoading(contentView);
                        }
                    });
                }
            }
            break;

        case 28:
            // invitation accepted
            if (!response.failed) {
                // As with a decline, a matching loaded invitation is removed and the total
                // decremented, whichever screen accepted it.
                final ChatMessage invitation = findInvitation(response.getExtra("invitation_id"));
                if (invitation != null) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            invitations.remove(invitation);
                            invitationTotal--;
                            refreshList();
                        }
                    });
                }

                if (response.requestId == requestId) {
                    //sync friends
                    ChallengeApi.syncFriends(WiGame.getCurrentUserId());
                    runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(FriendList.this, R.string.wy_toast_friend_invitation_is_accepted, Toast.LENGTH_SHORT).show();
                            ImageLoader.hideLoading(contentView);
                        }
                    });
                }
            } else {
                if (response.requestId == requestId) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            ImageLoader.hideLoading(contentView);
                            Toast.makeText(FriendList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            break;

        case 29:
            // all invitations accepted
            //clear invitations
            if (!response.failed) {
                // Any successful accept-all empties the invitations; only this screen's own
                // request also syncs friends, shows a toast and hides loading.
                if (response.requestId == requestId) {
                    //sync friends
                    ChallengeApi.syncFriends(WiGame.getCurrentUserId());
                    runOnUiThread(new Runnable() {

                        public void run() {
                            Toast.makeText(FriendList.this, R.string.wy_toast_friend_invitation_is_accepted, Toast.LENGTH_SHORT).show();
                            invitations.clear();
                            invitationTotal = 0;
                            refreshList();
                            ImageLoader.hideLoading(contentView);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            invitations.clear();
                            invitationTotal = 0;
                            refreshList();
                        }
                    });
                }
            } else {
                // A failure shows the error only for this screen's own request; other failures are
                // ignored.
                if (response.requestId == requestId) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            ImageLoader.hideLoading(contentView);
                            Toast.makeText(FriendList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            break;
        }
    }

}
