/*
 * Shows a paged list of discussion topics for the app id from the "app_id" extra, with a create
 * button, a trailing load-more row and a per-topic focus context menu. Topics arrive 25 at a time
 * through ChallengeApi.getTopics; handle appends each page, stores totalCount and refreshes the
 * adapter. filter reacts to results from other screens: codes 55 and 57 clear the list and reload
 * the first page, while 58 and 59 set the focused flag of the matching topic. selectedPosition
 * links onCreateContextMenu to the focus and unfocus calls made when a menu item is chosen. All UI
 * work triggered by responses is posted with runOnUiThread.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.Intent;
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
import com.wiyun.game.model.Topic;
import com.wiyun.game.c.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class TopicList extends ListActivity implements View.OnClickListener, ButtonStateListener, EventListener {
    /**
     * Row types: a topic, the trailing load-more row, and the single help row shown when there are
     * no topics.
     */
    private static final int ITEM_TYPE_TOPIC = 1;
    private static final int ITEM_TYPE_LOAD_HINT = 2;
    private static final int ITEM_TYPE_HELP = 3;

    /**
     * Context menu ids; only one of them is added per menu, depending on whether the pressed topic
     * is already focused.
     */
    private static final int MENU_ID_FOCUS_TOPIC = Menu.FIRST;
    private static final int MENU_ID_UNFOCUS_TOPIC = Menu.FIRST + 1;

    /**
     * Loaded topics in server order; pages are appended, and only a successful code-55 or code-57
     * result empties it.
     */
    private List<Topic> topics;
    private String appId;
    private FrameLayout rootView;
    /**
     * Total number of topics reported by the last page response; compared with topics.size() to
     * decide whether more can be loaded.
     */
    private int totalCount;
    private Button createButton;
    private TimeFormatter timeFormatter;
    /**
     * Row last long-pressed or opened; focusTopic and unfocusTopic read it, so it must be set
     * before they run.
     */
    private int selectedPosition;
    /**
     * Id of this screen's last focus or unfocus request; PostList above it sends its own.
     */
    private long focusRequestId;

    /**
     * With no topics the single row is the help row; otherwise positions below topics.size() are
     * topics and the extra last row is the load hint. E.g. with 30 topics the count is 31,
     * positions 0-29 are topics and 30 is the load hint.
     */
    private int getItemType(int position) {
        return topics.isEmpty() ? ITEM_TYPE_HELP :
            (position < topics.size() ? ITEM_TYPE_TOPIC : ITEM_TYPE_LOAD_HINT);
    }

    /**
     * Linear search by id; returns null when no loaded topic matches, which the callers in filter
     * check.
     */
    private Topic findTopic(String topicId) {
        Topic topic = null;
        for (Topic t : topics) {
            if (t.getId().equals(topicId)) {
                topic = t;
                break;
            }
        }
        return topic;
    }

    /**
     * Must run before initViews because the adapter reads topics. Registers for both handle and
     * filter; onDestroy removes both.
     */
    private void initData() {
        appId = getIntent().getStringExtra("app_id");
        topics = new ArrayList<Topic>();
        timeFormatter = new TimeFormatter(true);

        EventBus.getInstance().addHandler(this);
        EventBus.getInstance().addFilter(this);
    }

    /**
     * Companion to getItemType: the no-topics label for the help row, the Topic for a topic row
     * and null for the load-hint row, so callers cast according to the row type.
     */
    private Object getRowItem(int position) {
        return topics.isEmpty() ? getString(R.string.wy_label_no_topics) :
            (position < topics.size() ? topics.get(position) : null);
    }

    private void initViews() {
        rootView = (FrameLayout) findViewById(android.R.id.content);

        createButton = (Button) findViewById(R.id.wy_button);
        createButton.setOnClickListener(this);

        // Context menus for list rows are built by this activity's onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);

        setListAdapter(new TopicAdapter());
    }

    private void refreshList() {
        final ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Requests the next page starting at the current size. E.g. totalCount 60 with 25 loaded asks
     * for offset 25, count 25; with 60 loaded nothing is sent and no overlay is shown.
     */
    private void loadMoreIfNeeded() {
        if (totalCount > topics.size()) {
            ImageLoader.showLoading(rootView);
            ChallengeApi.getTopics(appId, topics.size(), 25);
        }
    }

    /**
     * Uses the row chosen in onCreateContextMenu; the result arrives as code 59 in both filter and
     * handle.
     */
    private void unfocusTopic() {
        ImageLoader.showLoading(rootView);
        final Topic topic = (Topic) getRowItem(selectedPosition);
        focusRequestId = ChallengeApi.unfocusTopic(topic.getId());
    }

    /**
     * Counterpart of unfocusTopic; its result arrives as code 58.
     */
    private void focusTopic() {
        ImageLoader.showLoading(rootView);
        final Topic topic = (Topic) getRowItem(selectedPosition);
        focusRequestId = ChallengeApi.focusTopic(topic.getId());
    }

    @Override
    public void handle(final ApiResponse response) {
        if ((response.requestCode == 58 || response.requestCode == 59) && response.requestId != focusRequestId) {
            return;
        }
        switch (response.requestCode) {
        // Page of topics: failure shows the message and closes the screen; success stores the new
        // total, appends the page and removes the overlay shown by whoever requested it.
        case 54:
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(TopicList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        totalCount = response.totalCount;

                        final List<Topic> t = (List<Topic>) response.data;
                        topics.addAll(t);

                        refreshList();

                        ImageLoader.hideLoading(rootView);
                    }
                });
            }
            break;
        // Results of this screen's focus requests: both outcomes hide the overlay and show a toast,
        // while the topic's flag itself is updated in filter.
        case 58:
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ImageLoader.hideLoading(rootView);
                        Toast.makeText(TopicList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ImageLoader.hideLoading(rootView);
                        Toast.makeText(TopicList.this, R.string.wy_toast_topic_is_focused, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            break;
        case 59:
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ImageLoader.hideLoading(rootView);
                        Toast.makeText(TopicList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ImageLoader.hideLoading(rootView);
                        Toast.makeText(TopicList.this, R.string.wy_toast_topic_is_unfocused, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            break;
        }
    }

    @Override
    public void filter(final ApiResponse response) {
        switch (response.requestCode) {
        // After these succeed the loaded list is stale, so paging restarts: totalCount and topics
        // are reset and the first 25 are requested again with the overlay shown.
        case 55:
        case 57:
            if (!response.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        totalCount = 0;
                        topics.clear();
                        refreshList();

                        ChallengeApi.getTopics(appId, 0, 25);
                        ImageLoader.showLoading(rootView);
                    }
                });
            }
            break;
        // Marks the topic named by the "topic_id" extra as focused; a topic not among the loaded
        // pages is skipped without a refresh.
        case 58:
            if (!response.failed) {
                final Topic topic = findTopic(response.getExtra("topic_id"));
                if (topic != null) {
                    topic.setFocused(true);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshList();
                        }
                    });
                }
            }
            break;
        // Same as 58 but clears the focused flag.
        case 59:
            if (!response.failed) {
                final Topic topic = findTopic(response.getExtra("topic_id"));
                if (topic != null) {
                    topic.setFocused(false);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshList();
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Opens ComposeTopic for the same app id on the navigator stack.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.wy_button:
            final Intent intent = new Intent();
            intent.putExtra("app_id", appId);
            WiGame.activityHost.startPage(ComposeTopic.class, intent);
            break;
        }
    }

    /**
     * Returns true for the two focus items; any other id goes to the default handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ID_FOCUS_TOPIC:
            focusTopic();
            break;
        case MENU_ID_UNFOCUS_TOPIC:
            unfocusTopic();
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_topic_list);

        initData();
        initViews();
    }

    /**
     * Records the pressed position and offers one item: unfocus when the topic is already focused,
     * focus otherwise. The help and load-hint rows sit at or past topics.size(), so they get no
     * menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selectedPosition = info.position;

        if (selectedPosition < topics.size()) {
            if (!WiGame.useOldHome) {
                HomeV3.contextActivity = this;
            }
            final Topic topic = (Topic) getRowItem(selectedPosition);
            if (topic.isFocused()) {
                menu.add(0, MENU_ID_UNFOCUS_TOPIC, 0, R.string.wy_context_item_remove_focus);
            } else {
                menu.add(0, MENU_ID_FOCUS_TOPIC, 0, R.string.wy_context_item_focus_topic);
            }
        }
    }

    /**
     * Detaches the adapter, hides any overlay still showing and drops both event registrations
     * made in initData.
     */
    @Override
    protected void onDestroy() {
        setListAdapter(null);
        ImageLoader.hideLoading(rootView);
        EventBus.getInstance().removeHandler(this);
        EventBus.getInstance().removeFilter(this);

        super.onDestroy();
    }

    /**
     * Topic rows open PostList with the id, title and starred flag; the load-hint row fetches the
     * next page if any remain; the help row acts like the create button.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getItemType(position)) {
        case ITEM_TYPE_TOPIC:
            selectedPosition = position;

            final Topic topic = (Topic) getRowItem(position);
            final Intent intent = new Intent();
            intent.putExtra("app_id", appId);
            intent.putExtra("topic_id", topic.getId());
            intent.putExtra("topic_title", topic.getTitle());
            intent.putExtra("starred", topic.isFocused());
            WiGame.activityHost.startPage(PostList.class, intent);
            break;
        case ITEM_TYPE_LOAD_HINT:
            loadMoreIfNeeded();
            break;
        case ITEM_TYPE_HELP:
            // Passing createButton makes onClick see R.id.wy_button.
            onClick(createButton);
            break;
        }
    }

    /**
     * Loads the first page of 25 from offset 0 once the views exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ImageLoader.showLoading(rootView);
        ChallengeApi.getTopics(appId, 0, 25);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Row view cache shared by all three row types; only the fields the matching layout has are
     * set, e.g. help rows fill titleView only, so each getter reads only its own fields.
     */
    private static final class TopicViewHolder {
        int viewType;
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;
        ImageView focusedView;
    }

    private final class TopicAdapter extends BaseAdapter {
        public int getCount() {
            // One extra row: the load hint after the topics, or the help row when there are none.
            return topics.size() + 1;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            switch (getItemType(position)) {
            case ITEM_TYPE_TOPIC:
                view = getTopicView(convertView, parent, (Topic) getRowItem(position));
                break;
            case ITEM_TYPE_LOAD_HINT:
                view = getLoadHintView(convertView, parent);
                break;
            case ITEM_TYPE_HELP:
                view = getHelpView(convertView, parent, (String) getRowItem(position));
                break;
            default:
                throw new IllegalArgumentException("unknown tag");
            }
            return view;
        }

        private View getTopicView(View convertView, ViewGroup parent, Topic topic) {
            // A row is reused only if its holder has the same viewType; a load-hint or help row is
            // re-inflated as a topic row.
            if (convertView == null || ((TopicViewHolder) convertView.getTag()).viewType != ITEM_TYPE_TOPIC) {
                final LayoutInflater inflater = LayoutInflater.from(TopicList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_topic, null);
                final TopicViewHolder vh = new TopicViewHolder();
                vh.viewType = ITEM_TYPE_TOPIC;
                vh.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);
                vh.iconView = (ImageView) convertView.findViewById(R.id.wy_image);
                vh.focusedView = (ImageView) convertView.findViewById(R.id.wy_image2);

                convertView.setTag(vh);
            }

            final TopicViewHolder vh = (TopicViewHolder) convertView.getTag();
            vh.titleView.setText(topic.getTitle());

            // Without a last poster the subtitle credits the author and creation time; otherwise
            // the last poster and last post time. Both use the same format string and timeFormatter
            // for the time text.
            if (TextUtils.isEmpty(topic.getLastPosterName())) {
                final String subtitle = String.format(getString(R.string.wy_label_last_post_by), topic.getAuthorName(),
                    timeFormatter.formatRelativeTime(TopicList.this, topic.getCreatedTime()));
                vh.subtitleView.setText(subtitle);
            } else {
                final String subtitle = String.format(getString(R.string.wy_label_last_post_by), topic.getLastPosterName(),
                    timeFormatter.formatRelativeTime(TopicList.this, topic.getLastPostTime()));
                vh.subtitleView.setText(subtitle);
            }

            // Known categories get their own icon; any other or null category falls back to the
            // generic topic icon.
            if ("idea".equals(topic.getCategory())) {
                vh.iconView.setImageResource(R.drawable.wy_icon_topic_idea);
            } else if ("praise".equals(topic.getCategory())) {
                vh.iconView.setImageResource(R.drawable.wy_icon_topic_praise);
            } else if ("problem".equals(topic.getCategory())) {
                vh.iconView.setImageResource(R.drawable.wy_icon_topic_problem);
            } else if ("question".equals(topic.getCategory())) {
                vh.iconView.setImageResource(R.drawable.wy_icon_topic_question);
            } else {
                vh.iconView.setImageResource(R.drawable.wy_icon_topic);
            }

            // Set on every bind because the row may be reused from a topic with the other focus
            // state.
            vh.focusedView.setVisibility(topic.isFocused() ? View.VISIBLE : View.GONE);

            return convertView;
        }

        private View getLoadHintView(View convertView, ViewGroup parent) {
            if (convertView == null || ((TopicViewHolder) convertView.getTag()).viewType != ITEM_TYPE_LOAD_HINT) {
                final LayoutInflater inflater = LayoutInflater.from(TopicList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_load_hint, null);
                final TopicViewHolder vh = new TopicViewHolder();
                vh.viewType = ITEM_TYPE_LOAD_HINT;
                vh.titleView = (TextView) convertView.findViewById(R.id.wy_text);
                vh.subtitleView = (TextView) convertView.findViewById(R.id.wy_text2);

                convertView.setTag(vh);
            }

            final TopicViewHolder vh = (TopicViewHolder) convertView.getTag();

            // Shows how many the next load would bring, capped at the page size of 25. E.g.
            // totalCount 60 with 50 loaded gives min(10, 25) = 10; at 60 it shows the no-more
            // label.
            if (topics.size() < totalCount) {
                final int loadCount = Math.min(totalCount - topics.size(), 25);
                vh.titleView.setText(String.format(getString(R.string.wy_label_load_next_x_more), loadCount));
            } else {
                vh.titleView.setText(R.string.wy_label_no_more_to_load);
            }
            // Always shown, e.g. 50 of 60.
            vh.subtitleView.setText(String.format(getString(R.string.wy_label_showing_x_of_y), topics.size(),
                totalCount));

            return convertView;
        }

        /**
         * label is the no-topics string that getRowItem returns for the help row.
         */
        private View getHelpView(View convertView, ViewGroup parent, String label) {
            if (convertView == null || ((TopicViewHolder) convertView.getTag()).viewType != ITEM_TYPE_HELP) {
                final LayoutInflater inflater = LayoutInflater.from(TopicList.this);
                convertView = inflater.inflate(R.layout.wy_list_item_clickable_help, null);
                final TopicViewHolder vh = new TopicViewHolder();
                vh.viewType = ITEM_TYPE_HELP;
                vh.titleView = (TextView) convertView.findViewById(R.id.wy_text);

                convertView.setTag(vh);
            }

            final TopicViewHolder vh = (TopicViewHolder) convertView.getTag();
            vh.titleView.setText(label);

            return convertView;
        }
    }
}
