/*
 * Builds a list screen showing one challenge, its message and its receivers, and lets the current
 * user play, reject or withdraw it. onCreate reads the app and challenge ids from the launching
 * intent, registers a download broadcast receiver and adds the activity to the EventBus.
 * onPostCreate then shows a loading overlay and sends the detail request. Responses come back
 * through handle(), matched by request code and, for loads, by mRequestId; view changes are posted
 * with runOnUiThread. Once mChallenge is set, ChallengeAdapter lays out four fixed rows followed
 * by one row per participant, and the message row's buttons send further requests whose answers
 * return through handle(). onDestroy undoes the registrations and recycles every cached bitmap.
 */
package com.wiyun.game;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.AppInfo;
import com.wiyun.game.model.Challenge;
import com.wiyun.game.model.ChallengeParticipant;
import com.wiyun.game.c.DialogFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the message-row buttons, as the EventBus handler for API
 * responses, and as the listener for the confirmation dialog it creates.
 */
public class ChallengeDetail extends ListActivity implements View.OnClickListener, EventListener,
                                                      DialogFactory.DialogListener {
    /**
     * Every row builder passes this map to ImageLoader.loadBitmap. onDestroy recycles its bitmaps
     * and clears it, so no bitmap taken from it may be shown after that.
     */
    Map<String, Bitmap> imageCache;

    private FrameLayout mCenterArea;
    /**
     * Id of the one load whose response handle() accepts. It holds the detail request first and is
     * then replaced by the app-info request, so a late code-48 response no longer matches.
     */
    private long mRequestId;
    /**
     * Stays null until a successful code-48 response arrives. getCount returns 0 while it is null,
     * so no row builder, itemAt or findMyEntry runs before it is set.
     */
    com.wiyun.game.model.ChallengeDetail mChallenge;
    /**
     * True when the current user created the challenge. The message row then shows only the
     * withdraw panel.
     */
    private boolean mIsOwnChallenge;
    /**
     * True when no app id was passed or it equals the account's app id. It is also set to true
     * when the app-info load fails.
     */
    private boolean mIsReceiver;
    private String mAppId;
    private String mChallengeId;
    /**
     * Set only by a successful code-70 response. It is read by the third message-row branch and by
     * the wy_button3 click.
     */
    private AppInfo mRelatedApp;

    /**
     * Runs in onCreate, before onPostCreate sends the first request, so the handler is already on
     * the EventBus when the response arrives.
     */
    private void initState() {
        Intent intent = getIntent();
        mAppId = intent.getStringExtra("app_id");
        mChallengeId = intent.getStringExtra("challenge_id");
        imageCache = new HashMap<String, Bitmap>();

        // Both download actions go to the same receiver, which onDestroy unregisters.
        IntentFilter filters = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        filters.addAction("com.wiyun.game.BLOB_DOWNLOADED");
        registerReceiver(mResultReceiver, filters);

        EventBus.getInstance().addHandler(this);
    }

    private void initViews() {
        mCenterArea = (FrameLayout) findViewById(R.id.wy_center_area);
        setListAdapter(new ChallengeAdapter());
    }

    /**
     * Maps a list position to its row type. Positions 0 and 3 are headers, 1 is the challenge
     * summary, 2 is the message and everything from 4 on is a receiver. With two entries, getCount
     * is 6 and positions 4 and 5 are receivers.
     */
    private int rowTypeAt(final int pos) {
        switch (pos) {
            case 0:
            case 3:
                return ChallengeAdapter.TYPE_HEADER;
            case 1:
                return ChallengeAdapter.TYPE_CHALLENGE;
            case 2:
                return ChallengeAdapter.TYPE_MESSAGE;
            default:
                return ChallengeAdapter.TYPE_RECEIVER;
        }
    }

    /**
     * The cast holds because initViews installs a ChallengeAdapter. onDestroy sets the adapter to
     * null, and the null check then makes this a no-op.
     */
    final void refreshList() {
        final ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter)adapter).notifyDataSetChanged();
        }
    }

    /**
     * Scans the entries linearly and returns the first one whose receiver id equals the current
     * user id. It returns null when the user is not a receiver. It needs mChallenge to be set and
     * calls equals on the current user id.
     */
    final ChallengeParticipant findMyEntry() {
        final String myUid = WiGame.getCurrentUserId();
        for (ChallengeParticipant entry : mChallenge.getEntries()) {
            if (myUid.equals(entry.getToUserId())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Rows 1 and 2 return null because their builders read mChallenge directly. Receiver rows are
     * offset by the four fixed rows, so position 6 yields entry 2.
     */
    private Object itemAt(final int position) {
        switch (position) {
            case 0:
                return mChallenge.getDefinition().getName();
            case 1:
                return null;
            case 2:
                return null;
            case 3:
                return getString(R.string.wy_label_receivers);
            default:
                return mChallenge.getEntries().get(position - 4);
        }
    }

    /**
     * Decides whether the creator sees the withdraw panel. It becomes false after a successful
     * withdraw removes every -2 entry.
     */
    private boolean hasPendingChallengers() {
        for (final ChallengeParticipant p : mChallenge.getEntries()) {
            // -2: the receiver has not completed the challenge yet
            if (p.getResult() == -2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recycles each cached bitmap once, skipping null or already-recycled ones, then empties the
     * map.
     */
    private void recycleBitmaps() {
        for (Bitmap bm : imageCache.values()) {
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
            }
        }
        imageCache.clear();
    }

    /**
     * If the challenge carries a blob with a non-empty URL, it opens DownloadBlob with that URL
     * instead of playing. Otherwise it plays using the current user's entry, and does nothing when
     * the user has no entry.
     */
    private void playOrDownload() {
        if (mChallenge.getChallenge().hasBlob() && !TextUtils.isEmpty(mChallenge.getChallenge().getBlobUrl())) {
            final Intent intent = new Intent(this, DownloadBlob.class);
            intent.putExtra("blob_url", mChallenge.getChallenge().getBlobUrl());
            startActivity(intent);
        } else {
            final Challenge c = mChallenge.getChallenge();
            final ChallengeParticipant cp = this.findMyEntry();
            if (cp != null) {
                WiGame.playChallenge(cp, c, null);
            }
        }
    }

    /**
     * Built with this activity. It is registered in initState and unregistered in onDestroy.
     */
    private final BroadcastReceiver mResultReceiver = new DownloadReceiver(this);

    /**
     * Dispatches on requestCode. Codes 48 and 70 are acted on only when the id matches mRequestId.
     * Codes 51 and 45 carry no id check, so any response with those codes is handled. View work is
     * wrapped in runOnUiThread so views are touched only on the UI thread.
     */
    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
            // On failure, data holds the message string, which is shown before the screen closes.
            case 48: // challenge detail loaded
                if (response.requestId == mRequestId) {
                    if (response.failed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChallengeDetail.this, (String) response.data, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Assigned inside the runnable, so mChallenge changes on the UI
                                // thread, where the adapter reads it.
                                mChallenge = (com.wiyun.game.model.ChallengeDetail) response.data;
                                final Challenge c = mChallenge.getChallenge();
                                mIsOwnChallenge = WiGame.getCurrentUserId().equals(c.getUserId());
                                // An empty app id means the challenge belongs to the current game.
                                // Otherwise the receiver role depends on the id matching the
                                // signed-in account's app.
                                mIsReceiver = TextUtils.isEmpty(mAppId) ||
                                        WiGame.getAccount().getAppId().equals(mAppId);
                                // Creator or receiver: the detail is enough, so the list is drawn
                                // and the overlay hidden. Otherwise the overlay stays up while the
                                // related app's info is fetched, and mRequestId is replaced so
                                // only that response is accepted.
                                if (mIsOwnChallenge || mIsReceiver) {
                                    refreshList();
                                    ImageLoader.hideLoading(mCenterArea);
                                } else {
                                    mRequestId = ChallengeApi.requestAppInfo(mAppId);
                                }
                            }
                        });
                    }
                }
                break;
            case 70: // related app info loaded
                if (response.requestId == mRequestId) {
                    if (response.failed) {
                        // On failure, the server message is shown and the screen closes.
                        mIsReceiver = true;
                        final String msg = (String) response.data;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChallengeDetail.this, msg, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    } else {
                        // Stored before the refresh is posted, so the message row can read the
                        // app's name and icon when it is rebuilt.
                        mRelatedApp = (AppInfo) response.data;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshList();
                                ImageLoader.hideLoading(mCenterArea);
                            }
                        });
                    }
                }
                break;
            // Success and failure both close the screen; they differ only in the toast text.
            case 51: // challenge rejected
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChallengeDetail.this, (String) response.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    break;
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ChallengeDetail.this, R.string.wy_toast_challenge_rejected, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
                break;
            // On failure, the overlay is hidden and the message shown. On success, pending entries
            // are dropped locally rather than reloaded.
            case 45: // pending receivers withdrawn
                if (response.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageLoader.hideLoading(mCenterArea);
                            Toast.makeText(ChallengeDetail.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Removes every entry still at -2 through the iterator, which allows removal
                    // during the walk. getCount then shrinks by that number and
                    // hasPendingChallengers turns false, hiding the withdraw panel.
                    final List<ChallengeParticipant> cps = mChallenge.getEntries();
                    for (Iterator<ChallengeParticipant> i = cps.iterator(); i.hasNext(); ) {
                        ChallengeParticipant cp = i.next();
                        if (cp.getResult() == -2) {
                            i.remove();
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                            ImageLoader.hideLoading(mCenterArea);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPositive(final int dialogId) {
        switch (dialogId) {
            case 1: // one-shot confirmation dialog
                this.playOrDownload();
                break;
        }
    }

    @Override
    public void onNegative(final int dialogId) {
    }

    /**
     * Handles the four message-row buttons. For wy_button, the account's points are checked
     * against the bid first: with a bid of 50 and 30 points, only a toast built from 50 and 30
     * appears. wy_button2 rejects the user's own entry and does nothing if the user has none.
     * wy_button4 withdraws pending receivers. Both of these show the overlay until the matching
     * response arrives.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.wy_button) {
            if (WiGame.getAccount().getPoints() < mChallenge.getChallenge().getBidPoint()) {
                Toast.makeText(this, String.format(
                        getString(R.string.wy_toast_no_point_to_accept_challenge),
                        mChallenge.getChallenge().getBidPoint(),
                        WiGame.getAccount().getPoints()),
                        Toast.LENGTH_SHORT).show();
            } else {
                // type 0 is a one-shot challenge, which needs confirmation first
                if (mChallenge.getChallenge().getType() == 0) {
                    this.showDialog(1);
                } else {
                    this.playOrDownload();
                }
            }
        } else if (id == R.id.wy_button2) {
            final ChallengeParticipant cp = this.findMyEntry();
            if (cp != null) {
                ImageLoader.showLoading(mCenterArea);
                ChallengeApi.rejectChallenge(cp.getId());
            }
        } else if (id == R.id.wy_button3) {
            final Intent intent = new Intent();
            intent.putExtra("app_id", mAppId);
            // mRelatedApp is set only by a successful code-70 response.
            intent.putExtra("app_name", mRelatedApp.getName());
            WiGame.activityHost.startPage(AppDetail.class, intent);
        } else if (id == R.id.wy_button4) {
            ImageLoader.showLoading(mCenterArea);
            ChallengeApi.withdrawChallenge(mChallenge.getChallenge().getId());
        }
    }

    /**
     * requestWindowFeature must come before setContentView. initViews must come after it, because
     * it looks up wy_center_area in the inflated layout.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_challenge_info);

        initState();
        initViews();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case 1:
                dialog = DialogFactory.createDialog(
                        WiGame.activityHost.getContext(),
                        id, android.R.drawable.ic_dialog_alert,
                        getString(R.string.wy_label_one_shot_challenge),
                        getString(R.string.wy_label_confirm_play_one_shot_challenge),
                        false,
                        R.string.wy_button_ok,
                        R.string.wy_button_cancel,
                        this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        setListAdapter(null);
        ImageLoader.hideLoading(mCenterArea);
        unregisterReceiver(mResultReceiver);

        EventBus.getInstance().removeHandler(this);

        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (rowTypeAt(position)) {
            case ChallengeAdapter.TYPE_RECEIVER:
                final ChallengeParticipant cp = (ChallengeParticipant) itemAt(position);
                final Intent intent = new Intent();
                intent.putExtra("user_id", cp.getToUserId());
                intent.putExtra("username", cp.getToUsername());
                intent.putExtra("avatar_url", cp.getAvatarUrl());
                WiGame.activityHost.startPage(UserDashboard.class, intent);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ImageLoader.showLoading(mCenterArea);
        mRequestId = ChallengeApi.getChallengeDetail(mAppId, mChallengeId);
    }

    @Override
    public boolean onSearchRequested() {
        return false; // Disable search
    }

    /**
     * One holder class serves all four row layouts. viewType records which layout the view came
     * from, so a recycled view is reused only for the same type. Fields a layout lacks stay null.
     */
    private static final class ViewHolder {
        int viewType;
        TextView title;
        TextView subtitle;
        TextView detail;
        ImageView avatar;
        ImageView resultIcon;
        Button button1;
        Button button2;
        Button button3;
        Button button4;
        View panel1;
        View panel2;
        View panel3;
    }

    /**
     * getViewTypeCount is not overridden, so the list may pass any recycled row to any builder.
     * Each builder therefore checks the holder's viewType before reusing a view. getItem returns
     * null; rows get their data from itemAt instead.
     */
    private final class ChallengeAdapter extends BaseAdapter {
        static final int TYPE_CHALLENGE = 1;
        static final int TYPE_HEADER = 2;
        static final int TYPE_RECEIVER = 3;
        static final int TYPE_MESSAGE = 4;

        @Override
        public int getCount() {
            if (mChallenge == null) {
                return 0;
            }

            // Four fixed rows plus one per entry, so three receivers give seven rows.
            return 4 + mChallenge.getEntries().size();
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
            final View view;
            final int type = rowTypeAt(position);
            switch (type) {
                case TYPE_CHALLENGE:
                    view = buildChallengeView(convertView, parent);
                    break;
                case TYPE_HEADER:
                    view = buildHeaderView(convertView, parent, (String) itemAt(position));
                    break;
                case TYPE_RECEIVER:
                    view = buildReceiverView(convertView, parent, (ChallengeParticipant) itemAt(position));
                    break;
                case TYPE_MESSAGE:
                    view = buildMessageView(convertView, parent);
                    break;
                default:
                    // rowTypeAt only returns the four handled types.
                    throw new IllegalArgumentException("unknown tag");
            }

            return view;
        }

        /**
         * The title shows the creator's score, phrased as "my score" when the viewer is the
         * creator. An empty mAppId formats scores with WiGame.formatScore; otherwise the raw
         * number is shown.
         */
        private View buildChallengeView(View convertView, ViewGroup parent) {
            final View view;

            if (convertView != null && ((ViewHolder) convertView.getTag()).viewType == TYPE_CHALLENGE) {
                view = convertView;
            } else {
                final LayoutInflater inflater = LayoutInflater.from(ChallengeDetail.this);
                view = inflater.inflate(R.layout.wy_list_item_challenge_info, null);

                final ViewHolder holder = new ViewHolder();
                holder.viewType = TYPE_CHALLENGE;
                holder.title = (TextView) view.findViewById(R.id.wy_text);
                holder.subtitle = (TextView) view.findViewById(R.id.wy_text2);
                holder.detail = (TextView) view.findViewById(R.id.wy_text3);
                holder.avatar = (ImageView) view.findViewById(R.id.wy_image);
                view.setTag(holder);
            }

            final ViewHolder h = (ViewHolder) view.getTag();
            final Challenge c = mChallenge.getChallenge();
            final boolean mine = WiGame.getCurrentUserId().equals(c.getUserId());
            if (mine) {
                h.title.setText(String.format(getString(R.string.wy_label_my_score_is_x),
                        TextUtils.isEmpty(mAppId) ? WiGame.formatScore(c.getScore()) : String.valueOf(c.getScore())));
            } else {
                h.title.setText(String.format(getString(R.string.wy_label_x_score_is_y),
                        c.getUsername(),
                        TextUtils.isEmpty(mAppId) ? WiGame.formatScore(c.getScore()) : String.valueOf(c.getScore())));
            }
            // Only a non-creator who appears among the entries gets a subtitle. A result of -2
            // shows "not completed". Otherwise the subtitle shows the viewer's score with a result
            // icon: 1 win, 0 tie, -1 loss. A result of 2 replaces the score text with the
            // rejection text.
            if (!mine) {
                for (final ChallengeParticipant cp : mChallenge.getEntries()) {
                    if (WiGame.getCurrentUserId().equals(cp.getToUserId())) {
                        if (cp.getResult() == -2) {
                            h.subtitle.setText(R.string.wy_label_challenge_not_completed);
                        } else {
                            h.subtitle.setText(String.format(getString(R.string.wy_label_my_score_is_x),
                                    TextUtils.isEmpty(mAppId) ? WiGame.formatScore(cp.getScore()) : String.valueOf(cp.getScore())));
                            int resId = 0;
                            switch (cp.getResult()) {
                                case 1:
                                    resId = R.drawable.wy_icon_win;
                                    break;
                                case 0:
                                    resId = R.drawable.wy_icon_tie;
                                    break;
                                case -1:
                                    resId = R.drawable.wy_icon_loss;
                                    break;
                                case 2:
                                    resId = R.drawable.wy_icon_reject;
                                    h.subtitle.setText(R.string.wy_label_you_reject_this_challenge);
                                    break;
                            }
                            // A zero resId clears the drawable, so a reused view does not keep an
                            // icon from an earlier binding.
                            if (resId != 0) {
                                final Resources res = ChallengeDetail.this.getResources();
                                h.subtitle.setCompoundDrawablesWithIntrinsicBounds(
                                        res.getDrawable(resId),
                                        null,
                                        null,
                                        null
                                );
                            } else {
                                h.subtitle.setCompoundDrawablesWithIntrinsicBounds(null,
                                        null,
                                        null,
                                        null);
                            }
                        }
                        break;
                    }
                }
            }
            h.detail.setText(String.format(getString(R.string.wy_label_bid_x),
                    c.getBidPoint()));
            // The icon is looked up through the shared cache with the challenge definition's id
            // and icon URL.
            h.avatar.setImageBitmap(ImageLoader.loadBitmap(
                    ChallengeDetail.this,
                    imageCache,
                    false,
                    "cha_",
                    mChallenge.getDefinition().getDefinitionId(),
                    mChallenge.getDefinition().getIconUrl()));
            return view;
        }

        /**
         * The subtitle is shown only when the entry's status is 1. The detail line depends on the
         * result: -2 shows a pending text, worded differently for the creator; 2 hides it; any
         * other result shows the score, as "my score" for the viewer's own entry or with the
         * receiver's name.
         */
        private View buildReceiverView(View convertView, ViewGroup parent, ChallengeParticipant cp) {
            final View view;
            if (convertView != null && ((ViewHolder) convertView.getTag()).viewType == TYPE_RECEIVER) {
                view = convertView;
            } else {
                final LayoutInflater inflater = LayoutInflater.from(ChallengeDetail.this);
                view = inflater.inflate(R.layout.wy_list_item_receiver, null);

                final ViewHolder holder = new ViewHolder();
                holder.viewType = TYPE_RECEIVER;
                holder.title = (TextView) view.findViewById(R.id.wy_text);
                holder.subtitle = (TextView) view.findViewById(R.id.wy_text2);
                holder.detail = (TextView) view.findViewById(R.id.wy_text3);
                holder.avatar = (ImageView) view.findViewById(R.id.wy_image);
                holder.resultIcon = (ImageView) view.findViewById(R.id.wy_image2);
                view.setTag(holder);
            }

            final ViewHolder h = (ViewHolder) view.getTag();
            h.title.setText(cp.getToUsername());
            h.subtitle.setVisibility(cp.getStatus() == 1 ? View.VISIBLE: View.GONE);
            switch (cp.getResult()) {
                case -2:
                    h.detail.setVisibility(View.VISIBLE);
                    h.detail.setText(mIsOwnChallenge ? R.string.wy_label_challenge_not_completed_2 : R.string.wy_label_challenge_not_completed);
                    break;
                case 2:
                    h.detail.setVisibility(View.GONE);
                    break;
                default:
                    h.detail.setVisibility(View.VISIBLE);
                    if (WiGame.getCurrentUserId().equals(cp.getToUserId())) {
                        h.detail.setText(String.format(getString(R.string.wy_label_my_score_is_x),
                                TextUtils.isEmpty(mAppId) ? WiGame.formatScore(cp.getScore()) : String.valueOf(cp.getScore())));
                    } else {
                        h.detail.setText(String.format(getString(R.string.wy_label_x_score_is_y),
                                cp.getToUsername(),
                                TextUtils.isEmpty(mAppId) ? WiGame.formatScore(cp.getScore()) : String.valueOf(cp.getScore())));
                    }
                    break;
            }
            h.avatar.setImageBitmap(ImageLoader.loadBitmap(
                    ChallengeDetail.this,
                    imageCache,
                    false,
                    "p_",
                    cp.getToUserId(),
                    cp.getAvatarUrl()));

            // Picks the same result icons as the summary row. Results -2 and any unknown value
            // leave 0, and setImageResource(0) clears the icon on a reused view.
            int resId = 0;
            switch (cp.getResult()) {
                case 1:
                    resId = R.drawable.wy_icon_win;
                    break;
                case 0:
                    resId = R.drawable.wy_icon_tie;
                    break;
                case -1:
                    resId = R.drawable.wy_icon_loss;
                    break;
                case 2:
                    resId = R.drawable.wy_icon_reject;
                    break;
            }
            h.resultIcon.setImageResource(resId);

            return view;
        }

        /**
         * Used for rows 0 and 3, with text from itemAt: the challenge definition's name and the
         * receivers label.
         */
        private View buildHeaderView(View convertView, ViewGroup parent, String text) {
            final View view;
            if (convertView != null && ((ViewHolder) convertView.getTag()).viewType == TYPE_HEADER) {
                view = convertView;
            } else {
                final LayoutInflater inflater = LayoutInflater.from(ChallengeDetail.this);
                view = inflater.inflate(R.layout.wy_list_item_header, null);

                final ViewHolder holder = new ViewHolder();
                holder.viewType = TYPE_HEADER;
                holder.title = (TextView) view.findViewById(R.id.wy_text);
                view.setTag(holder);
            }

            final ViewHolder h = (ViewHolder) view.getTag();
            h.title.setText(text);

            return view;
        }

        /**
         * Shows the creator's name and message and re-wires all four buttons to the activity on
         * every bind. The panels depend on the role, with the creator checked before the receiver.
         * The creator sees panel3 only while entries are pending. A receiver sees panel1 only
         * while their own entry is still -2. Anyone else sees panel2, filled with the related
         * app's name and icon.
         */
        private View buildMessageView(View convertView, ViewGroup parent) {
            final View view;

            if (convertView != null && ((ViewHolder) convertView.getTag()).viewType == TYPE_MESSAGE) {
                view = convertView;
            } else {
                final LayoutInflater inflater = LayoutInflater.from(ChallengeDetail.this);
                view = inflater.inflate(R.layout.wy_list_item_challenge_message, null);

                final ViewHolder holder = new ViewHolder();
                holder.viewType = TYPE_MESSAGE;
                holder.title = (TextView) view.findViewById(R.id.wy_text);
                holder.subtitle = (TextView) view.findViewById(R.id.wy_text2);
                holder.detail = (TextView) view.findViewById(R.id.wy_text3);
                holder.avatar = (ImageView) view.findViewById(R.id.wy_image);
                holder.resultIcon = (ImageView) view.findViewById(R.id.wy_image2);
                holder.button1 = (Button) view.findViewById(R.id.wy_button);
                holder.button2 = (Button) view.findViewById(R.id.wy_button2);
                holder.button3 = (Button) view.findViewById(R.id.wy_button3);
                holder.button4 = (Button) view.findViewById(R.id.wy_button4);
                holder.panel1 = view.findViewById(R.id.wy_panel);
                holder.panel2 = view.findViewById(R.id.wy_panel2);
                holder.panel3 = view.findViewById(R.id.wy_panel3);
                view.setTag(holder);
            }

            final ViewHolder h = (ViewHolder) view.getTag();
            final Challenge c = mChallenge.getChallenge();
            if (mIsOwnChallenge) {
                h.title.setText(R.string.wy_label_me);
            } else {
                h.title.setText(c.getUsername());
            }
            h.subtitle.setText(c.getMessage());
            h.avatar.setImageBitmap(ImageLoader.loadBitmap(
                    ChallengeDetail.this,
                    imageCache,
                    false,
                    "p_",
                    c.getUserId(),
                    c.getAvatarUrl()));

            h.button1.setOnClickListener(ChallengeDetail.this);
            h.button2.setOnClickListener(ChallengeDetail.this);
            h.button3.setOnClickListener(ChallengeDetail.this);
            h.button4.setOnClickListener(ChallengeDetail.this);

            if (mIsOwnChallenge) {
                h.panel1.setVisibility(View.GONE);
                h.panel2.setVisibility(View.GONE);
                h.panel3.setVisibility(hasPendingChallengers() ? View.VISIBLE : View.GONE);
            } else if (mIsReceiver) {
                final ChallengeParticipant cp = ChallengeDetail.this.findMyEntry();
                h.panel1.setVisibility(cp != null && cp.getResult() == -2 ? View.VISIBLE : View.GONE);
                h.panel2.setVisibility(View.GONE);
                h.panel3.setVisibility(View.GONE);
            } else {
                h.panel1.setVisibility(View.GONE);
                h.panel2.setVisibility(View.VISIBLE);
                h.panel3.setVisibility(View.GONE);
                h.detail.setText(String.format(getString(R.string.wy_label_view_challenge_related_app), mRelatedApp.getName()));
                h.resultIcon.setImageBitmap(ImageLoader.loadBitmap(
                        ChallengeDetail.this,
                        imageCache,
                        false,
                        "app_",
                        mAppId,
                        mRelatedApp.getIconUrl()));
            }

            return view;
        }
    }
}
