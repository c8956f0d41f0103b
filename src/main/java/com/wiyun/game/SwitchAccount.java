/*
 * Lists accounts the user can switch to and switches the signed-in user when one is tapped. The
 * list comes from the "bound_users" intent extra or, when that is absent or empty, from a request
 * sent in onPostCreate whose id is kept in pendingRequestId. Results arrive through the EventBus
 * as ApiResponse objects passed to handle and filter, and every UI change they cause is posted
 * with runOnUiThread. A successful switch sets accountSwitched, and a later code-15 response seen
 * in filter then swaps the login panel for the logged-in panel. The "embedded" extra chooses
 * between navigator pushes and pops and plain activity starts and finishes.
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
import com.wiyun.game.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class SwitchAccount extends ListActivity implements View.OnClickListener,
    ButtonStateListener, EventListener {
    private static final int ITEM_TYPE_ACCOUNT = 1;

    /**
     * Rows shown by AccountAdapter, in order; filled from the intent extra in initData or appended
     * from the ChallengeApi.getBoundUsers reply in handle.
     */
    private List<User> accounts;
    private FrameLayout contentView;
    private View loginPanel, accountPanel;
    private TextView loggedInText;
    /**
     * Id returned by ChallengeApi.getBoundUsers; code-4 responses whose requestId differs are
     * ignored, so only the reply to this activity's own request changes the list.
     */
    private long pendingRequestId;
    /**
     * Avatar bitmaps looked up by ImageLoader.loadBitmap while binding rows; onDestroy recycles every
     * one of them and empties the map.
     */
    Map<String, Bitmap> bitmapCache;
    /**
     * From the "embedded" intent extra; when true, screens are pushed and popped on
     * WiGame.activityHost instead of being started and finished directly.
     */
    private boolean embedded;
    /**
     * Set once a switch request made here succeeds (code 7); filter checks it so the code-15
     * response only changes the panels after such a switch.
     */
    private boolean accountSwitched;

    /**
     * Registered for the IMAGE_DOWNLOADED broadcast in initData and unregistered in onDestroy.
     */
    private BroadcastReceiver imageReceiver = new SwitchAccountImageReceiver(this);

    /**
     * Every row is an account, so the position is ignored and the switch statements that call this
     * always take the account branch.
     */
    private int getItemType(int position) {
        return ITEM_TYPE_ACCOUNT;
    }

    /**
     * Must run before initViews, because the adapter installed there reads accounts. Each
     * registration made here is undone in onDestroy.
     */
    private void initData() {
        WiGame.onActivityCreated();

        accounts = new ArrayList<User>();
        bitmapCache = new HashMap<String, Bitmap>();

        final Intent intent = getIntent();
        embedded = intent.getBooleanExtra("embedded", false);

        // A null or empty extra leaves accounts empty, which is what makes onPostCreate fetch the
        // list from the server.
        final List<User> boundAccounts = intent.getParcelableArrayListExtra("bound_users");
        if (boundAccounts != null && !boundAccounts.isEmpty()) {
            accounts.addAll(boundAccounts);
        }

        // Both registrations are needed: handle receives request codes 4 and 7, while filter
        // receives code 15.
        EventBus.getInstance().addHandler(this);
        EventBus.getInstance().addFilter(this);

        final IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
    }

    private Object getAccount(int position) {
        return accounts.get(position);
    }

    /**
     * The logged-in panel starts hidden; only filter shows it, after a successful switch.
     */
    private void initViews() {
        contentView = (FrameLayout) findViewById(android.R.id.content);
        loginPanel = findViewById(R.id.wy_panel);
        accountPanel = findViewById(R.id.wy_panel2);
        loggedInText = (TextView) findViewById(R.id.wy_text);

        accountPanel.setVisibility(View.GONE);

        final Button loginNewBtn = (Button) findViewById(R.id.wy_button);
        loginNewBtn.setOnClickListener(this);
        final Button switchBack = (Button) findViewById(R.id.wy_button2);
        switchBack.setOnClickListener(this);

        setListAdapter(new AccountAdapter());
    }

    /**
     * Rebinds all rows from accounts; does nothing once onDestroy has cleared the adapter.
     */
    final void refreshList() {
        final ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Skips null entries and bitmaps that are already recycled, then clears the map so it holds no
     * dead bitmaps afterwards.
     */
    private void recycleBitmaps() {
        Bitmap bitmap;
        for (Map.Entry<String, Bitmap> e : bitmapCache.entrySet()) {
            bitmap = e.getValue();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
    }

    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        // Reply to the bound-users request. Failure shows the server message and closes; a String
        // payload instead of a list also closes, first opening LoginOrSwitch with new_user set
        // when not embedded; a list is appended and the overlay from onPostCreate is removed.
        case 4:
            if (response.requestId == pendingRequestId) {
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SwitchAccount.this, (String) response.data, Toast.LENGTH_SHORT)
                                .show();
                            finish();
                        }
                    });
                } else {
                    if (response.data instanceof String) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!embedded) {
                                    final Intent intent = new Intent(SwitchAccount.this, LoginOrSwitch.class);
                                    intent.putExtra("new_user", true);
                                    startActivity(intent);
                                }
                                finish();
                            }
                        });
                    } else {
                        final List<User> users = (List<User>) response.data;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                accounts.addAll(users);
                                ImageLoader.hideLoading(contentView);

                                refreshList();
                            }
                        });
                    }
                }
            }
            break;
        // Reply to switchUser from onListItemClick. Failure removes the overlay and shows the
        // message; success leaves the overlay for filter to remove on code 15. In embedded mode
        // success also broadcasts CLEAR_STACK to registered receivers only and reloads the home
        // screen.
        case 7:
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ImageLoader.hideLoading(contentView);
                        Toast.makeText(SwitchAccount.this, (String) response.data, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                if (embedded) {
                    final Intent intent = new Intent("com.wiyun.game.CLEAR_STACK");
                    intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    sendBroadcast(intent);

                    WiGame.reloadHome();
                }
                accountSwitched = true;
            }
            // Cleared whatever the outcome, not only on success.
            response.propagate = false;
            break;
        }
    }

    @Override
    public void filter(final ApiResponse response) {
        switch (response.requestCode) {
        // Acts only after a switch made from this screen: shows the logged-in panel with the new
        // current user's name and removes the overlay left by the switch request.
        case 15:
            if (accountSwitched) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        accountPanel.setVisibility(View.VISIBLE);
                        loginPanel.setVisibility(View.GONE);
                        loggedInText.setText(String.format(getString(R.string.wy_label_logged_in_as_x),
                            WiGame.getCurrentUser().getUsername()));

                        ImageLoader.hideLoading(contentView);
                    }
                });
            }
            break;
        }
    }

    /**
     * wy_button opens UseAnotherAccount; wy_button2 leaves the screen, popping the navigator when
     * embedded or returning to the game and finishing otherwise.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.wy_button:
            if (embedded) {
                final Intent intent = new Intent();
                intent.putExtra("embedded", true);
                WiGame.activityHost.startPage(UseAnotherAccount.class, intent);
            } else {
                startActivity(new Intent(this, UseAnotherAccount.class));
            }
            break;
        case R.id.wy_button2:
            if (embedded) {
                WiGame.activityHost.popOne();
            } else {
                WiGame.returnToGame();
                finish();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation and the no-title feature are set before setContentView; initData then runs
        // before initViews because the adapter reads the account list.
        setRequestedOrientation(WiGame.screenOrientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_switch_account);

        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached before the cached bitmaps are recycled, so no row is bound to a
        // bitmap after it is recycled.
        setListAdapter(null);
        ImageLoader.hideLoading(contentView);
        unregisterReceiver(imageReceiver);
        EventBus.getInstance().removeHandler(this);
        EventBus.getInstance().removeFilter(this);
        recycleBitmaps();
        WiGame.onActivityDestroyed();

        super.onDestroy();
    }

    /**
     * Shows the overlay and asks the server to switch to the tapped account; the code-7 reply in
     * handle decides what happens next.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getItemType(position)) {
        case ITEM_TYPE_ACCOUNT:
            // login with this account
            ImageLoader.showLoading(contentView);

            final User account = (User) getAccount(position);
            ChallengeApi.login(account.getUserId());
            break;
        }
    }

    /**
     * Runs after onCreate, when accounts already holds any intent-supplied rows; only an empty
     * list triggers a server request, whose id is kept so handle can match its reply.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (accounts.isEmpty()) {
            ImageLoader.showLoading(contentView);
            pendingRequestId = ChallengeApi.getBoundUsers();
        }
    }

    /**
     * Returning false means no search is started from this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Per-row view cache stored as the row's tag; viewType lets getAccountView tell whether a
     * reused row was built for account data.
     */
    private static final class AccountViewHolder {
        int viewType;
        TextView nameView;
        TextView lastPlayedView;
        TextView countView;
        ImageView avatarView;
    }

    private final class AccountAdapter extends BaseAdapter {
        public int getCount() {
            return accounts.size();
        }

        /**
         * Always null; rows are read through getAccount instead.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemType(position)) {
            case ITEM_TYPE_ACCOUNT:
                return getAccountView(convertView, parent, (User) getAccount(position));
            default:
                throw new IllegalArgumentException("unknown tag");
            }
        }

        private View getAccountView(View convertView, ViewGroup parent, User account) {
            // Inflates a new row when nothing can be reused or the reused row was built for
            // another type, and caches its child views in the tag.
            if (convertView == null || ((AccountViewHolder) convertView.getTag()).viewType != ITEM_TYPE_ACCOUNT) {
                final LayoutInflater inflater = LayoutInflater.from(SwitchAccount.this);
                convertView = inflater.inflate(R.layout.wy_list_item_account, null);
                final AccountViewHolder vh = new AccountViewHolder();
                vh.viewType = ITEM_TYPE_ACCOUNT;
                vh.nameView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.lastPlayedView = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.countView = (TextView) convertView.findViewById(R.id.wy_text3);
                vh.avatarView = (ImageView) convertView.findViewById(R.id.wy_image);

                convertView.setTag(vh);
            }

            final AccountViewHolder vh = (AccountViewHolder) convertView.getTag();
            vh.nameView.setText(account.getUsername());

            // Both branches set visibility because rows are reused: an account without a last app
            // name must not keep a line shown for a previous account.
            if (TextUtils.isEmpty(account.getLastAppName())) {
                vh.lastPlayedView.setVisibility(View.GONE);
            } else {
                vh.lastPlayedView.setVisibility(View.VISIBLE);
                vh.lastPlayedView.setText(String.format(getString(R.string.wy_label_last_played_x),
                    account.getLastAppName()));
            }

            vh.countView.setText(String.valueOf(account.getPoint()));

            // The avatar is looked up through bitmapCache, which recycleBitmaps empties in
            // onDestroy.
            final Bitmap avatarBitmap = ImageLoader.loadBitmap(SwitchAccount.this, bitmapCache, false,
                "p_", account.getUserId(), account.getAvatarUrl());
            vh.avatarView.setImageBitmap(avatarBitmap);

            return convertView;
        }
    }
}
