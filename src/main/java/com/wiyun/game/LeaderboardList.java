/*
 * Shows a list of leaderboards for a game and opens the score page for the one tapped. On creation
 * the list is seeded from AppCache when no app id was passed. In onPostCreate, a logged-in user
 * triggers ChallengeApi.getLeaderboards, and the returned request id is kept so handle accepts
 * only the matching response. That response replaces the list on the UI thread and refreshes the
 * adapter. The inner adapter shows a single help row with a no-leaderboards label while the list
 * is empty, and one row per leaderboard otherwise, reusing row views through a holder tagged with
 * its view type.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.Leaderboard;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardList extends ListActivity implements EventListener {
    /**
     * Taken from the "app_id" extra, passed to the leaderboard request and forwarded to the score
     * page. The cached leaderboards are copied in only when it is null or empty.
     */
    private String appId;
    private List<Leaderboard> leaderboards;
    /**
     * Id returned by the getLeaderboards call in onPostCreate; handle drops code 10 responses
     * carrying any other id. It stays 0 when the user is not logged in, because then no request is
     * made.
     */
    private long requestId;
    private FrameLayout contentView;

    /**
     * View type for a leaderboard entry
     */
    private static final int VIEW_LEADERBOARD = 1;

    /**
     * View type for the label shown when there are no leaderboards
     */
    private static final int VIEW_HELP = 2;

    /**
     * The position is not used: an empty list means the single row is the help label, otherwise
     * every row is a leaderboard.
     */
    private int getViewType(int position) {
        return leaderboards.isEmpty() ? VIEW_HELP : VIEW_LEADERBOARD;
    }

    private void loadArguments() {
        appId = getIntent().getStringExtra("app_id");
        leaderboards = new ArrayList<Leaderboard>();
        // The cached entries are added to a fresh list rather than held, so clearing and refilling
        // this list in handle leaves AppCache.leaderboards as it was.
        if (TextUtils.isEmpty(appId) && AppCache.leaderboards != null) {
            leaderboards.addAll(AppCache.leaderboards);
        }
        // Paired with removeHandler in onDestroy; handle filters what it is given by request code
        // and request id.
        EventBus.getInstance().addHandler(this);
    }

    /**
     * With an empty list the position is ignored and the localized no-leaderboards label is
     * returned as a String, which getView casts and passes to bindHelpView.
     */
    private Object getItemAt(int position) {
        return leaderboards.isEmpty() ? this.getString(R.string.wy_label_no_leaderboards) : leaderboards.get(position);
    }

    private void initViews() {
        contentView = (FrameLayout) findViewById(android.R.id.content);
        // Set after loadArguments has created the list, since the adapter reads it on every
        // getCount.
        setListAdapter(new LeaderboardAdapter());
    }

    /**
     * Refresh the ListView
     */
    private void refreshList() {
        // The adapter is null once onDestroy has cleared it, so a refresh posted to the UI thread
        // that runs after destruction does nothing.
        final ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter)adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void handle(final ApiResponse r) {
        switch (r.requestCode) {
            case 10: {
                // A response for any other request id is ignored entirely, including the
                // loading-indicator cleanup below.
                if (requestId != r.requestId) {
                    return;
                }
                // On failure the current rows are kept. On success the list is replaced wholesale,
                // so an empty result switches the screen to the help row.
                if (!r.failed) {
                    final List<Leaderboard> entries = (List<Leaderboard>) r.data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            leaderboards.clear();
                            leaderboards.addAll(entries);
                            refreshList();
                        }
                    });
                }
                // Posted for both success and failure, so the indicator shown in onPostCreate is
                // hidden once the matching response arrives.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.hideLoading(contentView);
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_leaderboard_list);

        // loadArguments must run first because the adapter created in initViews reads the
        // leaderboards list.
        loadArguments();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Detaches the adapter, hides the indicator in case no response came, and undoes the
        // addHandler made in loadArguments.
        setListAdapter(null);
        ImageLoader.hideLoading(contentView);
        EventBus.getInstance().removeHandler(this);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int pos, final long id) {
        // Only leaderboard rows react; tapping the help row falls to the default branch and does
        // nothing.
        switch (getViewType(pos)) {
            case VIEW_LEADERBOARD: {
                final Leaderboard leaderboard = (Leaderboard) getItemAt(pos);
                Intent intent = new Intent();
                intent.putExtra("app_id", appId);
                intent.putExtra("leaderboard_id", leaderboard.getId());
                intent.putExtra("leaderboard_name", leaderboard.getName());
                // The score page gets the app id, leaderboard id and name as extras and is opened
                // through WiGame.activityHost rather than startActivity.
                WiGame.activityHost.startPage(ScoreList.class, intent);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate, so contentView exists for the indicator. When not logged in, no
        // request is sent and the list keeps whatever loadArguments seeded, possibly just the help
        // row.
        if (WiGame.isLoggedIn()) {
            ImageLoader.showLoading(contentView);
            requestId = ChallengeApi.getLeaderboards(appId);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false; // disallow search
    }

    private static final class LeaderboardViewHolder {
        int viewType;

        TextView titleText;
        TextView subtitleText;
    }

    private final class LeaderboardAdapter extends BaseAdapter {
        private View bindLeaderboardView(View convertView, ViewGroup parent, final Leaderboard l) {
            LeaderboardViewHolder vh;
            // The adapter does not override getViewTypeCount, so ListView may hand back a recycled
            // help row. The viewType stored in the holder tag is checked, and a row of the wrong
            // type is inflated afresh instead of reused.
            if (convertView == null || ((LeaderboardViewHolder)convertView.getTag()).viewType != VIEW_LEADERBOARD) {
                LayoutInflater viewFactory = LayoutInflater.from(LeaderboardList.this);
                convertView = viewFactory.inflate(R.layout.wy_list_item_leaderboard, null);
                vh = new LeaderboardViewHolder();
                vh.viewType = VIEW_LEADERBOARD;
                vh.titleText = (TextView)convertView.findViewById(R.id.wy_text);
                vh.subtitleText = (TextView)convertView.findViewById(R.id.wy_text2);
                convertView.setTag(vh);
            } else {
                vh = (LeaderboardViewHolder)convertView.getTag();
            }

            vh.titleText.setText(l.getName());
            // A blank or null description hides the subtitle with GONE so the title takes its
            // space; a recycled row that had hidden it is made visible again before the text is
            // set.
            if (TextUtils.isEmpty(l.getDescription())) {
                vh.subtitleText.setVisibility(View.GONE);
            } else {
                vh.subtitleText.setVisibility(View.VISIBLE);
                vh.subtitleText.setText(l.getDescription());
            }
            return convertView;
        }

        private View bindHelpView(View convertView, ViewGroup parent, String hint) {
            LeaderboardViewHolder vh;
            // Same recycling rule as bindLeaderboardView but keyed on VIEW_HELP; this holder fills
            // only titleText.
            if (convertView == null || ((LeaderboardViewHolder)convertView.getTag()).viewType != VIEW_HELP) {
                LayoutInflater viewFactory = LayoutInflater.from(LeaderboardList.this);
                convertView = viewFactory.inflate(R.layout.wy_list_item_help, null);
                vh = new LeaderboardViewHolder();
                vh.viewType = VIEW_HELP;
                vh.titleText = (TextView)convertView.findViewById(R.id.wy_text);
                convertView.setTag(vh);
            } else {
                vh = (LeaderboardViewHolder)convertView.getTag();
            }

            vh.titleText.setText(hint);
            return convertView;
        }

        @Override
        public int getCount() {
            // Never 0: an empty list still yields one row for the help label, so 0 leaderboards
            // give 1 row and 3 give 3.
            return leaderboards.isEmpty() ? 1 : leaderboards.size();
        }

        @Override
        public Object getItem(int i) {
            return leaderboards.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Dispatches on the same view type as onListItemClick, so the cast of getItemAt
            // matches: Leaderboard for VIEW_LEADERBOARD, String for VIEW_HELP.
            switch (getViewType(i)) {
                case VIEW_LEADERBOARD: {
                    view = bindLeaderboardView(view, viewGroup, (Leaderboard) getItemAt(i));
                    break;
                }
                case VIEW_HELP: {
                    view = bindHelpView(view, viewGroup, (String) getItemAt(i));
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown tag");
            }
            return view;
        }
    }
}
