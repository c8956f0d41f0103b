/*
 * Lists the challenge history for one app and challenge definition under two tabs: the history
 * tab, filled with ChallengeBroadcast entries from ChallengeApi.fetchChallengeHistory, and the
 * my-challenges tab, filled with ChallengeSummary entries from fetchMyChallengeHistory. mMode
 * picks which list HistoryAdapter shows. Row 0 is a header, followed by a help row when that list
 * is empty, or else by its entries and a load hint row. Pages of 25 are requested with the held
 * count as offset and arrive through EventBus in handle, which posts to the UI thread and appends
 * a page only when its request id equals mRequestId. onCreate registers the image receiver and
 * event handler, and onDestroy removes both before recycling the cached avatar bitmaps.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.wiyun.game.model.Challenge;
import com.wiyun.game.model.ChallengeBroadcast;
import com.wiyun.game.model.ChallengeDefinition;
import com.wiyun.game.model.ChallengeParticipant;
import com.wiyun.game.model.ChallengeSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * History list activity.
 *
 */
public class ChallengeHistoryList extends ListActivity implements View.OnClickListener, EventListener {
    /**
     * Makes the list re-query getCount and getView after either backing list or mTotalCount has
     * changed; the null check covers the time when no adapter is set, as after onDestroy.
     */
    final void refreshList() {
        final ListAdapter adapter = getListAdapter();

        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Requests the next page of up to 25 for the active tab, using the number of entries already
     * held as the offset. Example: with mTotalCount 60 and 25 held it fetches from offset 25; once
     * 60 are held the call does nothing. The new id replaces mRequestId, so only that answer gets
     * appended.
     */
    private void loadMore() {
        if (mMode == MODE_FRIENDS) {
            if (mTotalCount > mHistoryChallenges.size()) {
                ImageLoader.showLoading(mContentView);
                mRequestId = ChallengeApi.fetchChallengeHistory(mAppId, mChallengeDefId, mHistoryChallenges.size(), 25);
            }
        } else if (mTotalCount > mMyChallenges.size()) {
            ImageLoader.showLoading(mContentView);
            mRequestId = ChallengeApi.fetchMyChallengeHistory(mAppId, mChallengeDefId, mMyChallenges.size(), 25);
        }
    }

    /**
     * Frees each cached avatar bitmap not yet recycled and empties the cache; onDestroy calls it
     * after detaching the adapter, so the list no longer binds rows to these bitmaps.
     */
    private void recycleBitmaps() {
        for (final Bitmap b : mImageCache.values()) {
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }

        mImageCache.clear();
    }

    /**
     * Receives answers from EventBus, acting only on EVENT_HISTORY_LOADED and
     * EVENT_MY_HISTORY_LOADED. Anything that touches views or the lists is posted with
     * runOnUiThread rather than done on the calling thread.
     */
    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        case EVENT_HISTORY_LOADED:
            // On failure, data holds the message text; it is shown as a toast and the activity
            // closes, whichever tab is open.
            if (response.failed) {
                runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChallengeHistoryList.this, (String)response.data, Toast.LENGTH_SHORT)
                                	 .show();
                                finish();
                            }
                        });
            } else {
                @SuppressWarnings("unchecked")
                final List<ChallengeBroadcast> result = (List<ChallengeBroadcast>)response.data;

                runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (response.requestId != mRequestId) {
                                    return; // asked before a tab switch
                                }
                                // Appends rather than replaces, since each page continues from the
                                // held count used as offset; mTotalCount is taken anew from every
                                // page.
                                mHistoryChallenges.addAll(result);
                                mTotalCount = response.totalCount;
                                refreshList();
                                ImageLoader.hideLoading(mContentView);
                            }
                        });
            }

            break;

        // Mirrors the branch above for the user's own challenges, which fill mMyChallenges
        // instead.
        case EVENT_MY_HISTORY_LOADED:
            if (response.failed) {
                runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ChallengeHistoryList.this, (String)response.data, Toast.LENGTH_SHORT)
                                	 .show();
                                finish();
                            }
                        });
            } else {
                @SuppressWarnings("unchecked")
                final List<ChallengeSummary> result = (List<ChallengeSummary>)response.data;

                runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (response.requestId != mRequestId) {
                                    return; // asked before a tab switch
                                }
                                mMyChallenges.addAll(result);
                                mTotalCount = response.totalCount;
                                refreshList();
                                ImageLoader.hideLoading(mContentView);
                            }
                        });
            }

            break;
        }
    }

    /**
     * Reacts only to a tab that isn't already selected, so tapping the open tab doesn't reload it.
     * Switching clears the target list and mTotalCount, then refreshes, so the list drops to
     * header plus help row while the first page loads. Storing the new request id makes handle
     * drop a late answer meant for the other tab.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if ((id == R.id.wy_tab || id == R.id.wy_tab2) && !v.isSelected()) {
            mMyChallengesTab.setSelected(false);
            mHistoryTab.setSelected(false);
            v.setSelected(true);

            if (id == R.id.wy_tab2) {
                mTotalCount = 0;
                mMyChallenges.clear();
                mMode = MODE_MINE;
                refreshList();
                ImageLoader.showLoading(mContentView);
                mRequestId = ChallengeApi.fetchMyChallengeHistory(mAppId, mChallengeDefId, 0, 25);
            } else {
                mTotalCount = 0;
                mHistoryChallenges.clear();
                mMode = MODE_FRIENDS;
                refreshList();
                ImageLoader.showLoading(mContentView);
                mRequestId = ChallengeApi.fetchChallengeHistory(mAppId, mChallengeDefId, 0, 25);
            }
        }
    }

    /**
     * initState must run before initViews: setting the adapter lets the list call getCount, which
     * reads the lists that initState creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_challenge_history_list);
        initState();
        initViews();
    }

    /**
     * Undoes what initState registered, the image receiver and the EventBus handler, so neither
     * reaches this activity once it is gone.
     */
    @Override
    protected void onDestroy() {
        setListAdapter(null);
        ImageLoader.hideLoading(mContentView);
        unregisterReceiver(mImageReceiver);
        EventBus.getInstance().removeHandler(this);
        recycleBitmaps();
        super.onDestroy();
    }

    /**
     * Rows are dispatched by getItemType: sent and received rows open ChallengeDetail with the
     * challenge's app id and challenge id as extras, the load hint row fetches the next page, and
     * header and help rows do nothing.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int index, long id) {
        switch (getItemType(index)) {
        case TYPE_SENT:
            final ChallengeSummary cs = (ChallengeSummary)getItemAt(index);
            final Intent i = new Intent();
            i.putExtra("app_id", cs.getDefinition().getAppId());
            i.putExtra("challenge_id", cs.getChallenge().getId());
            WiGame.activityHost.startPage(ChallengeDetail.class, i);
            break;

        case TYPE_RECEIVED:
            final ChallengeBroadcast cb = (ChallengeBroadcast)getItemAt(index);
            final Intent i1 = new Intent();
            i1.putExtra("app_id", cb.getDefinition().getAppId());
            i1.putExtra("challenge_id", cb.getChallenge().getId());
            WiGame.activityHost.startPage(ChallengeDetail.class, i1);
            break;

        case TYPE_LOAD_HINT:
            loadMore();
            break;
        }
    }

    /**
     * Starts the first fetch, offset 0, for the history tab, matching the mode set in initState
     * and the tab selected in initViews.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ImageLoader.showLoading(mContentView);
        mRequestId = ChallengeApi.fetchChallengeHistory(mAppId, mChallengeDefId, 0, 25);
    }

    /**
     * Returning false keeps the search key from opening a search.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Maps a list position to a row kind. Position 0 is always the header; after it comes a help
     * row when the active list is empty, otherwise one row per entry and then the load hint.
     * Example with 3 entries: positions 1 to 3 give entries (index - 1 is 0 to 2), and position 4
     * gives 3 < 3, false, so the load hint.
     */
    private int getItemType(int index) {
		switch (index) {
		case 0:
			return TYPE_HEADER;

		default:
			if (mMode == MODE_FRIENDS) {
				if (mHistoryChallenges.isEmpty()) {
					return TYPE_HELP;
				}

				return index - 1 < mHistoryChallenges.size() ? TYPE_RECEIVED : TYPE_LOAD_HINT;
			} else {
				if (mMyChallenges.isEmpty()) {
					return TYPE_HELP;
				}

				return index - 1 < mMyChallenges.size() ? TYPE_SENT : TYPE_LOAD_HINT;
			}

		}
	}

    /**
     * Returns the content for the same positions getItemType classifies: a label String for the
     * header and help rows, the entry at position - 1 for challenge rows, and null for the load
     * hint row, which reads its numbers from the fields instead.
     */
    private Object getItemAt(int position) {
        switch (position) {
        case 0:
            return getString(R.string.wy_label_challenge_history);

        default:
            if (mMode == MODE_FRIENDS) {
                if (mHistoryChallenges.isEmpty()) {
                    return getString(R.string.wy_label_no_challenge_history);
                }

                return position - 1 < mHistoryChallenges.size() ? mHistoryChallenges.get(position - 1) : null;
            } else {
                if (mMyChallenges.isEmpty()) {
                    return getString(R.string.wy_label_no_my_challenge_history);
                }

                return position - 1 < mMyChallenges.size() ? mMyChallenges.get(position - 1) : null;
            }
        }
    }

    /**
     * Reads the app id, challenge definition id and title from the launching intent's extras and
     * starts in MODE_FRIENDS with empty lists. The receiver and EventBus handler registered here
     * must be removed again, which onDestroy does.
     */
    private void initState() {
        final Intent i = getIntent();
        mAppId = i.getStringExtra("app_id");
        mChallengeDefId = i.getStringExtra("challenge_defid");
        setTitle(i.getStringExtra("challenge_defname"));
        mMode = MODE_FRIENDS;
        mHistoryChallenges = new ArrayList<ChallengeBroadcast>();
        mMyChallenges = new ArrayList<ChallengeSummary>();
        mImageCache = new HashMap<String, Bitmap>();

        final IntentFilter f = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(mImageReceiver, f);
        EventBus.getInstance().addHandler(this);
    }

    /**
     * mContentView is the window's content frame, the view ImageLoader shows and hides its loading
     * indicator on. The history tab starts selected to match MODE_FRIENDS.
     */
    private void initViews() {
        mContentView = (FrameLayout)findViewById(android.R.id.content);
        mMyChallengesTab = (Button)findViewById(R.id.wy_tab2);
        mMyChallengesTab.setOnClickListener(this);
        mHistoryTab = (Button)findViewById(R.id.wy_tab);
        mHistoryTab.setOnClickListener(this);
        mHistoryTab.setSelected(true);
        setListAdapter(new HistoryAdapter());
    }

    // Server events answering the two history requests
    private static final int EVENT_HISTORY_LOADED = 46;
    private static final int EVENT_MY_HISTORY_LOADED = 47;
    /**
     * Selects which of the two lists drives the adapter and which fetch loadMore issues.
     */
    private static final int MODE_MINE = 1;
    private static final int MODE_FRIENDS = 2;
    /**
     * Row kinds returned by getItemType; ViewHolder.type stores one to record which layout a
     * recycled view holds.
     */
    private static final int TYPE_SENT = 2;
    private static final int TYPE_RECEIVED = 1;
    private static final int TYPE_LOAD_HINT = 3;
    private static final int TYPE_HEADER = 4;
    private static final int TYPE_HELP = 5;
    private FrameLayout mContentView;
    private Button mHistoryTab;
    private Button mMyChallengesTab;
    private int mMode;
    private List<ChallengeBroadcast> mHistoryChallenges;
    private List<ChallengeSummary> mMyChallenges;
    private String mChallengeDefId;
    private String mAppId;
    /**
     * Total reported by the server for the active tab, from the latest page; compared with the
     * held count to decide whether more can be loaded, and reset to 0 on a tab switch.
     */
    private int mTotalCount;
    /**
     * Id of the latest history request; successful answers carrying any other id are ignored.
     */
    private long mRequestId;
    /**
     * Listens for the IMAGE_DOWNLOADED broadcast; registered in initState and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mImageReceiver = new ImageDownloadReceiver(this);
    /**
     * Avatar bitmaps passed to ImageLoader.loadBitmap by the row builders; recycled and cleared in
     * onDestroy.
     */
    Map<String, Bitmap> mImageCache;

    /**
     * Caches a row's child views in the row's tag. The adapter keeps the default single view type,
     * so ListView may pass any earlier row as convertView; each builder compares type and inflates
     * anew when it doesn't match.
     */
    private final static class ViewHolder {
        int type;
        TextView titleText;
        TextView subtitleText;
        TextView detailText;
        TextView scoreText;
        ImageView avatarImage;
        ImageView resultIcon;
    }

    /**
     * Draws the rows of whichever list mMode selects, taking both kind and content from the
     * activity's getItemType and getItemAt.
     */
    private final class HistoryAdapter extends BaseAdapter {
        private View buildLoadHintView(View convertView, ViewGroup parent) {
            final View convView;

            if (convertView == null || ((ViewHolder)convertView.getTag()).type != TYPE_LOAD_HINT) {
                final LayoutInflater factory = LayoutInflater.from(ChallengeHistoryList.this);
                convView = factory.inflate(R.layout.wy_list_item_load_hint, null);

                final ViewHolder vh = new ViewHolder();
                vh.type = TYPE_LOAD_HINT;
                vh.titleText = (TextView)convView.findViewById(R.id.wy_text);
                vh.subtitleText = (TextView)convView.findViewById(R.id.wy_text2);
                convView.setTag(vh);
            } else {
                convView = convertView;
            }

            final ViewHolder vh = (ViewHolder)convView.getTag();

            final int currentItems;

            if (mMode == MODE_FRIENDS) {
                currentItems = mHistoryChallenges.size();
            } else {
                currentItems = mMyChallenges.size();
            }

            // Offers at most one page of 25. Example: mTotalCount 60 with 50 held gives min(10,
            // 25) = 10, and the subtitle reports 50 of 60; with 60 held the title says there is no
            // more to load.
            if (currentItems < mTotalCount) {
            	final int leftItems = Math.min(mTotalCount - currentItems, 25);
                vh.titleText.setText(String.format(getString(R.string.wy_label_load_next_x_more), leftItems));
            } else {
                vh.titleText.setText(R.string.wy_label_no_more_to_load);
            }

            vh.subtitleText.setText(String.format(getString(R.string.wy_label_showing_x_of_y), currentItems,
                                                  mTotalCount));

            return convView;
        }

		/**
		 * Fills a row for a received challenge: definition name, sender name, message, the bid
		 * points signed by the outcome, a result icon, and the sender's avatar loaded under the
		 * "p_" prefix with the sender's user id.
		 */
		private View getReceivedView(View convertView, ViewGroup parent, ChallengeBroadcast msg) {
            final View convView;

            if (convertView == null || ((ViewHolder)convertView.getTag()).type != TYPE_RECEIVED) {
                final LayoutInflater factory = LayoutInflater.from(ChallengeHistoryList.this);
                convView = factory.inflate(R.layout.wy_list_item_history_challenge, null);

                final ViewHolder vh = new ViewHolder();
                vh.type = TYPE_RECEIVED;
                vh.titleText = (TextView)convView.findViewById(R.id.wy_text);
                vh.subtitleText = (TextView)convView.findViewById(R.id.wy_text2);
                vh.detailText = (TextView)convView.findViewById(R.id.wy_text3);
                vh.scoreText = (TextView)convView.findViewById(R.id.wy_text4);
                vh.avatarImage = (ImageView)convView.findViewById(R.id.wy_image);
                vh.resultIcon = (ImageView)convView.findViewById(R.id.wy_image2);
                convView.setTag(vh);
            } else {
                convView = convertView;
            }

            final ViewHolder vh = (ViewHolder)convView.getTag();
            final ChallengeDefinition cd = msg.getDefinition();
            final Challenge c = msg.getChallenge();
            final ChallengeParticipant cp = msg.getChallengeToUser();
            vh.titleText.setText(cd.getName());
            vh.subtitleText.setText(String.format(getString(R.string.wy_label_challenge_from_x), c.getUsername()));
            vh.detailText.setText(c.getMessage());

            // Result 1 shows the win icon with the bid as a gain, -1 the loss icon with the bid
            // negated, and 2, 0 or any other value show zero points. Example: a bid of 50 reads
            // "+50", "-50" or "0".
            int score = c.getBidPoint();
            // Visibility is set on every call because a recycled row built by getSentView may have
            // had these views hidden.
            vh.scoreText.setVisibility(View.VISIBLE);
            vh.resultIcon.setVisibility(View.VISIBLE);

            switch (cp.getResult()) {
            case 1:
                vh.resultIcon.setImageResource(R.drawable.wy_icon_win);
                break;

            case -1:
                vh.resultIcon.setImageResource(R.drawable.wy_icon_loss);
                score = -score;
                break;

            case 2:
                vh.resultIcon.setImageResource(R.drawable.wy_icon_reject);
                score = 0;
                break;

            case 0:
                vh.resultIcon.setImageResource(R.drawable.wy_icon_tie);
                score = 0;
                break;

            default:
                // Resource id 0 clears the icon for an unknown result.
                vh.resultIcon.setImageResource(0);
                score = 0;
                break;
            }

            vh.scoreText.setText(score > 0 ? "+" + score : String.valueOf(score));

            vh.avatarImage
              .setImageBitmap(ImageLoader.loadBitmap(ChallengeHistoryList.this, mImageCache,
                                            false, "p_",
                                            c.getUserId(), c.getAvatarUrl()));

            return convView;
        }

		/**
		 * Tags the holder TYPE_RECEIVED and inflates the same layout as getReceivedView, so sent
		 * and received rows can reuse each other's views.
		 */
		private View getSentView(View convertView, ViewGroup parent, ChallengeSummary msg) {
            final View convView;

            if (convertView == null || ((ViewHolder)convertView.getTag()).type != TYPE_RECEIVED) {
                final LayoutInflater factory = LayoutInflater.from(ChallengeHistoryList.this);
                convView = factory.inflate(R.layout.wy_list_item_history_challenge, null);

                final ViewHolder vh = new ViewHolder();
                vh.type = TYPE_RECEIVED;
                vh.titleText = (TextView)convView.findViewById(R.id.wy_text);
                vh.subtitleText = (TextView)convView.findViewById(R.id.wy_text2);
                vh.detailText = (TextView)convView.findViewById(R.id.wy_text3);
                vh.scoreText = (TextView)convView.findViewById(R.id.wy_text4);
                vh.avatarImage = (ImageView)convView.findViewById(R.id.wy_image);
                vh.resultIcon = (ImageView)convView.findViewById(R.id.wy_image2);
                convView.setTag(vh);
            } else {
                convView = convertView;
            }

            final ViewHolder vh = (ViewHolder)convView.getTag();
            final ChallengeDefinition cd = msg.getDefinition();
            final Challenge c = msg.getChallenge();
            vh.titleText.setText(cd.getName());
            vh.subtitleText.setText(String.format(getString(R.string.wy_label_challenge_to_x), msg.getToUsername()));
            vh.detailText.setText(c.getMessage());

            // Only a status of 1 carries a result to show
            if (msg.getStatus() == 1) {
                int score = c.getBidPoint();
                vh.resultIcon.setVisibility(View.VISIBLE);

                // Icons are reversed against getReceivedView: result 1 draws the loss icon and
                // negates the bid, while -1 draws the win icon and keeps it positive. Example: a
                // bid of 30 with result -1 reads "+30".
                switch (msg.getResult()) {
                case 1:
                    vh.resultIcon.setImageResource(R.drawable.wy_icon_loss);
                    score = -score;
                    break;

                case -1:
                    vh.resultIcon.setImageResource(R.drawable.wy_icon_win);
                    break;

                case 2:
                    vh.resultIcon.setImageResource(R.drawable.wy_icon_reject);
                    score = 0;
                    break;

                case 0:
                    vh.resultIcon.setImageResource(R.drawable.wy_icon_tie);
                    score = 0;
                    break;

                default:
                    vh.resultIcon.setImageResource(0);
                    score = 0;
                    break;
                }

                vh.scoreText.setVisibility(View.VISIBLE);
                vh.scoreText.setText(score > 0 ? "+" + score : String.valueOf(score));
            } else {
                vh.resultIcon.setVisibility(View.GONE);
                vh.scoreText.setVisibility(View.GONE);
            }

            // the summary names no receiver id: his avatar is kept per challenge, apart from the users' p_ ones
            vh.avatarImage.setImageBitmap(ImageLoader.loadBitmap(ChallengeHistoryList.this, mImageCache,
                                                        false,
                                                        "cto_",
                                                        c.getId(), msg.getAvatarUrl()));

            return convView;
        }

		/**
		 * Shows the empty-list message that getItemAt supplies for the active tab in place of
		 * challenge rows.
		 */
		private View getHelpView(View convertView, ViewGroup parent, String text) {
			final View convView;

			if (convertView == null || ((ViewHolder)convertView.getTag()).type != TYPE_HELP) {
				final LayoutInflater factory = LayoutInflater.from(ChallengeHistoryList.this);
				convView = factory.inflate(R.layout.wy_list_item_help, null);

				final ViewHolder vh = new ViewHolder();
				vh.type = TYPE_HELP;
				vh.titleText = (TextView)convView.findViewById(R.id.wy_text);
				convView.setTag(vh);
			} else {
				convView = convertView;
			}

			final ViewHolder vh = (ViewHolder)convView.getTag();
			vh.titleText.setText(text);
			return convView;
		}

        /**
         * Draws row 0 with the history label from getItemAt.
         */
        private View getHeaderView(View convertView, ViewGroup parent, String text) {
            final View convView;

            if (convertView == null || ((ViewHolder)convertView.getTag()).type != TYPE_HEADER) {
                final LayoutInflater factory = LayoutInflater.from(ChallengeHistoryList.this);
                convView = factory.inflate(R.layout.wy_list_item_header, null);

                final ViewHolder vh = new ViewHolder();
                vh.type = TYPE_HEADER;
                vh.titleText = (TextView)convView.findViewById(R.id.wy_text);
                convView.setTag(vh);
            } else {
                convView = convertView;
            }

            final ViewHolder vh = (ViewHolder)convView.getTag();
            vh.titleText.setText(text);
            return convView;
        }

        /**
         * Always two more than the active list holds: the header plus either the help row when it
         * is empty or the load hint otherwise. Example: 3 entries give 5 rows, none gives 2.
         */
        @Override
        public int getCount() {
            if (mMode == MODE_FRIENDS) {
                return mHistoryChallenges.size() + 2;
            } else {
                return mMyChallenges.size() + 2;
            }
        }

        /**
         * Returns null; row content is looked up through the activity's getItemAt instead.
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
         * Builds each row by its kind, casting getItemAt's result to the type that kind returns; a
         * kind not handled here raises IllegalArgumentException.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			switch (getItemType(position)) {
			case TYPE_HEADER:
				return getHeaderView(convertView, parent, (String)getItemAt(position));
			case TYPE_RECEIVED:
				return getReceivedView(convertView, parent, (ChallengeBroadcast)getItemAt(position));
			case TYPE_SENT:
				return getSentView(convertView, parent, (ChallengeSummary)getItemAt(position));
			case TYPE_LOAD_HINT:
				return buildLoadHintView(convertView, parent);
			case TYPE_HELP:
				return getHelpView(convertView, parent, (String)getItemAt(position));
			}

			throw new IllegalArgumentException("unknown tag");
        }
    }
}
