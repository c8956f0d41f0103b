/*
 * Shows one page of a topic's posts in a list and lets the user page through them, reply, view a
 * poster or star and unstar the topic. onCreate reads the intent, registers the image receiver and
 * the EventBus hooks, and wires the views. onPostCreate then calls loadPage, which shows a loading
 * overlay and asks ChallengeApi for 25 posts at offset pageIndex * 25. The answers come back through
 * handle, which refills posts, resizes the seek bar and refreshes the adapter on the UI thread.
 * Row taps and long presses both lead to onCreateContextMenu, which uses selectedPosition to pick
 * the floor for the reply item.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.c.TimeFormatter;
import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.ButtonStateListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts under a topic.
 */
public class PostList extends ListActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, ButtonStateListener,
                                                      EventListener {
    /**
     * The game id.
     */
    private String appId;
    /**
     * The topic id.
     */
    private String topicId;
    /**
     * Marks the topic is starred by user.
     */
    private boolean starred;
    /**
     * Root content frame; it hosts the loading overlay that ImageLoader shows and hides around
     * every request.
     */
    private FrameLayout contentFrame;
    private SeekBar pageSeekBar;
    private TextView pageText;
    private TextView skipText;
    private View panel;

    /**
     * Total post count from the last fetch response, used to work out the page count and whether a
     * next page exists.
     */
    private int postCount;
    /**
     * Zero-based page number; it always matches pageSeekBar progress, and each fetch uses
     * pageIndex * PAGE_LIMIT as its offset.
     */
    private int pageIndex;

    /**
     * Rows of the current page only; every successful fetch clears and refills it, and PostAdapter
     * reads it directly.
     */
    private List<Post> posts;

    private TimeFormatter textFormatter;
    /**
     * Set just before a tap opens the context menu, so onCreateContextMenu keeps the tapped
     * position instead of reading it from menuInfo.
     */
    private boolean contextMenuOpen;
    /**
     * List position the context menu actions work on; viewUser and replyToFloor read it.
     */
    private int selectedPosition;

    /**
     * Avatar bitmaps that ImageLoader.loadBitmap fills for the rows; every entry is recycled and the map
     * cleared in onDestroy.
     */
    Map<String, Bitmap> bitmapCache;

    /**
     * The receiver which receives download completed intent.
     */
    private BroadcastReceiver receiver = new PostListImageReceiver(this);

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wy_activity_post_list);

        readIntent();

        initViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first fetch runs only after onCreate has set up the views, because the response
        // handler writes to pageSeekBar, panel and pageText.
        loadPage();
    }

    private void readIntent() {
        Intent intent = getIntent();
        appId = intent.getStringExtra("app_id");
        topicId = intent.getStringExtra("topic_id");
        starred = intent.getBooleanExtra("starred", false);
        setTitle(intent.getStringExtra("topic_title"));

        // These collections are created here rather than at declaration, so readIntent must run
        // before initViews sets the adapter that reads posts.
        bitmapCache = new HashMap<String, Bitmap>();
        posts = new ArrayList<Post>();

        textFormatter = new TimeFormatter(true);

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        // This registration and the two EventBus registrations below are undone in onDestroy; the
        // add and remove calls must stay paired.
        registerReceiver(receiver, filter);

        // As a handler this activity gets fetch and star responses in handle; as a filter it gets
        // reply-submitted responses in filter.
        EventBus.getInstance().addHandler(this);
        EventBus.getInstance().addFilter(this);
    }

    /**
     * Returns POST_TYPE_MINE when the post's author id equals the current user id, otherwise
     * POST_TYPE_USER; a position past the end of posts throws instead of returning a type.
     */
    private int getPostType(int position) {
        if (position >= posts.size()) {
            throw new IllegalArgumentException("post position is out of bound");
        }

        Post post = (Post) getPostAt(position);
        if (WiGame.getCurrentUserId().equals(post.getUserId())) {
            return POST_TYPE_MINE;
        } else {
            return POST_TYPE_USER;
        }
    }

    private Object getPostAt(int position) {
        // Returns null instead of throwing for a position past the end.
        return position < posts.size() ? posts.get(position) : null;
    }

    private void initViews() {
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        pageSeekBar = (SeekBar) findViewById(R.id.wy_seekbar);
        pageText = (TextView) findViewById(R.id.wy_text);
        panel = findViewById(R.id.wy_panel);
        skipText = (TextView) findViewById(R.id.wy_text2);
        skipText.setVisibility(View.GONE);

        pageSeekBar.setOnSeekBarChangeListener(this);
        Button btn = (Button) findViewById(R.id.wy_button);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.wy_button2);
        btn.setOnClickListener(this);

        getListView().setOnCreateContextMenuListener(this);

        // The adapter starts with an empty posts list; rows appear only after the first fetch
        // response calls refreshAdapter.
        setListAdapter(new PostAdapter());
    }

    final void refreshAdapter() {
        ListAdapter adapter = getListAdapter();
        // The null check covers the time after onDestroy, when the adapter has been set to null.
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    private void recycleBitmaps() {
        for (Bitmap bitmap : bitmapCache.values()) {
            // Entries may be null or already recycled, so each one is checked before recycle.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // The adapter is detached before recycleBitmaps runs, so the list stops binding rows to
        // cache entries that are about to be recycled.
        setListAdapter(null);

        ImageLoader.hideLoading(contentFrame);

        unregisterReceiver(receiver);

        EventBus.getInstance().removeHandler(this);
        EventBus.getInstance().removeFilter(this);

        recycleBitmaps();

        super.onDestroy();
    }

    private void loadPage() {
        // The overlay stays up until handle gets the fetch response; on failure the activity
        // finishes.
        ImageLoader.showLoading(contentFrame);
        // Example: pageIndex 2 asks for 25 posts starting at offset 50.
        ChallengeApi.fetchPosts(appId, topicId, pageIndex * PAGE_LIMIT, PAGE_LIMIT);
    }

    private void replyToFloor() {
        Intent intent = new Intent();
        intent.putExtra("app_id", appId);
        intent.putExtra("id", topicId);
        intent.putExtra("title", String.valueOf(getTitle()));
        // Page 0 uses the list position as the floor number; later pages use pageIndex * 25 +
        // position + 1, so page 1, position 3 gives floor 29.
        intent.putExtra("content", String.format(getString(R.string.wy_label_reply_x_floor),
                pageIndex == 0 ? selectedPosition : (pageIndex * PAGE_LIMIT + selectedPosition + 1)));
        WiGame.activityHost.startPage(ComposeReply.class, intent);
    }

    private void viewUser() {
        // Works on selectedPosition, which the last tap or long press set.
        Post post = (Post) getPostAt(selectedPosition);

        Intent intent = new Intent();
        intent.putExtra("user_id", post.getUserId());
        intent.putExtra("username", post.getUsername());
        intent.putExtra("avatar_url", post.getAvatarUrl());
        WiGame.activityHost.startPage(UserDashboard.class, intent);
    }

    private void unfocusTopic() {
        ImageLoader.showLoading(contentFrame);
        ChallengeApi.unfocusTopic(topicId);
    }

    private void focusTopic() {
        ImageLoader.showLoading(contentFrame);
        ChallengeApi.focusTopic(topicId);
    }

    private void replyTopic() {
        // The reply title is the topic's title, which is this screen's title on every page.
        Intent intent = new Intent();
        intent.putExtra("app_id", appId);
        intent.putExtra("id", topicId);
        intent.putExtra("title", String.valueOf(getTitle()));
        WiGame.activityHost.startPage(ComposeReply.class, intent);
    }

    private final class PostAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return posts.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getItem(int position) {
            // Rows are built from posts in getView, so no item object is returned here.
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Each row's type depends on whether the current user wrote the post, and the two
            // types use different layouts.
            switch (getPostType(position)) {
            case POST_TYPE_USER:
                view = bindUserPost(convertView, parent, (Post) getPostAt(position), position);
                break;
            case POST_TYPE_MINE:
                view = bindMyPost(convertView, parent, (Post) getPostAt(position), position);
                break;
            default:
                throw new IllegalArgumentException("unknown tag");
            }
            return view;
        }

        /**
         * Binds the view to an user's post.
         */
        private View bindUserPost(View convertView, ViewGroup parent, Post post, int position) {
            View view = convertView;
            // A recycled view is reused only if its holder has the same type; a view of the other
            // type is inflated anew.
            if (view == null || ((ViewHolder) view.getTag()).viewType != POST_TYPE_USER) {
                LayoutInflater inflater = LayoutInflater.from(PostList.this);
                view = inflater.inflate(R.layout.wy_list_item_user_post, null);

                ViewHolder vh = new ViewHolder();
                vh.viewType = POST_TYPE_USER;
                vh.floorText = (TextView) view.findViewById(R.id.wy_text);
                vh.headerText = (TextView) view.findViewById(R.id.wy_text2);
                vh.detailText = (TextView) view.findViewById(R.id.wy_text3);
                vh.bodyText = (TextView) view.findViewById(R.id.wy_text4);
                vh.avatarImage = (ImageView) view.findViewById(R.id.wy_image);

                view.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) view.getTag();

            // Page 0 gives positions 0, 1 and 2 their own labels and shows later positions as
            // numbered floors; later pages label position p as pageIndex * 25 + p + 1, so page 2,
            // position 0 shows floor 51.
            if (pageIndex == 0) {
                if (position == 0) {
                    vh.floorText.setText(R.string.wy_label_floor_host);
                } else if (position == 1) {
                    vh.floorText.setText(R.string.wy_label_first_floor);
                } else if (position == 2) {
                    vh.floorText.setText(R.string.wy_label_second_floor);
                } else {
                    vh.floorText.setText(String.format(PostList.this.getString(R.string.wy_label_x_floor), position));
                }
            } else {
                vh.floorText.setText(String.format(PostList.this.getString(R.string.wy_label_x_floor),
                                                   pageIndex * PAGE_LIMIT + position + 1));
            }
            vh.headerText.setText(post.getUsername());
            vh.detailText.setText(textFormatter.formatRelativeTime(PostList.this, post.getCreateTime()));
            vh.bodyText.setText(post.getContent());
            // The avatar comes through the activity's shared bitmapCache, keyed by user id with
            // the "p_" prefix.
            vh.avatarImage.setImageBitmap(
                    ImageLoader.loadBitmap(PostList.this, bitmapCache, false, "p_", post.getUserId(),
                                     post.getAvatarUrl())
                    );

            return view;
        }

        /**
         * Binds the view to a post of the current user.
         */
        private View bindMyPost(View convertView, ViewGroup parent, Post post, int position) {
            View view = convertView;
            // This layout has no floor text view, so floorText stays unset for this type.
            if (view == null || ((ViewHolder) view.getTag()).viewType != POST_TYPE_MINE) {
                LayoutInflater inflater = LayoutInflater.from(PostList.this);
                view = inflater.inflate(R.layout.wy_list_item_my_post, null);

                ViewHolder vh = new ViewHolder();
                vh.viewType = POST_TYPE_MINE;
                vh.headerText = (TextView) view.findViewById(R.id.wy_text2);
                vh.detailText = (TextView) view.findViewById(R.id.wy_text3);
                vh.bodyText = (TextView) view.findViewById(R.id.wy_text4);
                vh.avatarImage = (ImageView) view.findViewById(R.id.wy_image);

                view.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) view.getTag();

            // Here the time goes into headerText, the content into detailText and the floor label
            // into bodyText, a different slot order from bindUserPost.
            vh.headerText.setText(textFormatter.formatRelativeTime(PostList.this, post.getCreateTime()));
            vh.detailText.setText(post.getContent());
            if (pageIndex == 0) {
                if (position == 0) {
                    vh.bodyText.setText(R.string.wy_label_floor_host);
                } else if (position == 1) {
                    vh.bodyText.setText(R.string.wy_label_first_floor);
                } else if (position == 2) {
                    vh.bodyText.setText(R.string.wy_label_second_floor);
                } else {
                    vh.bodyText.setText(String.format(PostList.this.getString(R.string.wy_label_x_floor), position));
                }
            } else {
                vh.bodyText.setText(String.format(PostList.this.getString(R.string.wy_label_x_floor),
                                                   pageIndex * PAGE_LIMIT + position + 1));
            }
            vh.avatarImage.setImageBitmap(
                    ImageLoader.loadBitmap(PostList.this, bitmapCache, false, "p_", post.getUserId(),
                                     post.getAvatarUrl())
            );

            return view;
        }
    }

    private static final int POST_TYPE_USER = 1;
    private static final int POST_TYPE_MINE = 2;

    /**
     * Number of posts in one page.
     */
    private static final int PAGE_LIMIT = 25;

    /**
     * Cached child views of a row; viewType records which layout was inflated so a recycled view
     * of the wrong type is never rebound.
     */
    private static final class ViewHolder {
        int viewType;
        TextView headerText;
        TextView detailText;
        TextView bodyText;
        TextView floorText;
        ImageView avatarImage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(final ApiResponse response) {
        switch (response.requestCode) {
        case 56: // fetch posts
            if (response.failed) {
                // The UI work here is posted with runOnUiThread, so it runs on the UI thread
                // whichever thread delivers the response; a failed fetch shows the message and
                // closes the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PostList.this, (String) response.data, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<Post> posts = (List<Post>) response.data;
                        PostList.this.posts.clear();
                        PostList.this.posts.addAll(posts);
                        //remove the first floor when not in first page
                        if (pageIndex > 0) {
                            PostList.this.posts.remove(0);
                        }
                        postCount = response.totalCount;

                        // The page count rounds up: 51 posts gives (51 + 24) / 25 = 3 pages, so the seek
                        // bar max becomes 2.
                        final int total = (postCount + PAGE_LIMIT - 1) / PAGE_LIMIT;
                        if (total != pageSeekBar.getMax() + 1) {
                            pageSeekBar.setMax(total - 1);
                        }
                        // The paging panel shows only when there is more than one page.
                        panel.setVisibility(total > 1 ? View.VISIBLE : View.GONE);
                        pageText.setText(String.format("%d/%d", pageIndex + 1, pageSeekBar.getMax() + 1));

                        refreshAdapter();

                        ImageLoader.hideLoading(contentFrame);
                    }
                });
            }
            break;
        case 58: // focus topic
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.hideLoading(contentFrame);
                        Toast.makeText(PostList.this,
                                       (String) response.data, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // The flag decides whether the next context menu offers focus or remove-focus.
                starred = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.hideLoading(contentFrame);
                        Toast.makeText(PostList.this, R.string.wy_toast_topic_is_focused, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            break;
        case 59: // unfocus topic
            if (response.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.hideLoading(contentFrame);
                        Toast.makeText(PostList.this,
                                       (String) response.data, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                starred = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoader.hideLoading(contentFrame);
                        Toast.makeText(PostList.this, R.string.wy_toast_topic_is_unfocused, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        skipText.setVisibility(View.GONE);
        // A fetch runs only when the drag ends on a different page; releasing on the current page
        // only hides the hint.
        if (pageIndex != seekBar.getProgress()) {
            pageIndex = seekBar.getProgress();
            pageText.setText(String.format("%d/%d", pageIndex + 1, seekBar.getMax() + 1));
            loadPage();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The hint shows while the thumb is dragged; onProgressChanged keeps it on the page under
        // the thumb.
        skipText.setText(
                String.format(PostList.this.getString(R.string.wy_label_skip_to_page_x), pageIndex + 1));
        skipText.setVisibility(View.VISIBLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        skipText.setText(
                String.format(PostList.this.getString(R.string.wy_label_skip_to_page_x), progress + 1));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.wy_button:
            // Setting the seek bar progress keeps it in step with pageIndex before the fetch.
            if (pageIndex > 0) {
                pageIndex--;
                pageSeekBar.setProgress(pageIndex);

                loadPage();
            } else {
                Toast.makeText(this, R.string.wy_toast_already_first_page, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.wy_button2:
            // A next page exists only while the posts seen so far are fewer than postCount: with
            // 51 posts, page index 1 moves on since 50 < 51, but page index 2 shows the toast
            // since 75 is not below 51.
            if ((pageIndex + 1) * PAGE_LIMIT < postCount) {
                pageIndex++;
                pageSeekBar.setProgress(pageIndex);

                loadPage();
            } else {
                Toast.makeText(this, R.string.wy_toast_already_last_page, Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // These ids match the ones onCreateContextMenu adds: 1 replies to the host, 2 replies to a
        // floor, 3 and 4 star and unstar the topic, 5 opens the poster's page.
        switch (item.getItemId()) {
        case 1:
            replyTopic();
            break;
        case 2:
            replyToFloor();
            break;
        case 3:
            focusTopic();
            break;
        case 4:
            unfocusTopic();
            break;
        case 5:
            viewUser();
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Every valid position is one of the two types, so each tap opens the context menu; a
        // position past posts makes getPostType throw.
        selectedPosition = position;
        switch (getPostType(position)) {
        case POST_TYPE_USER:
        case POST_TYPE_MINE:
            contextMenuOpen = true;
            openContextMenu(l);
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // For a long press contextMenuOpen is false and the position comes from menuInfo; for a
        // tap it was already set in onListItemClick.
        if (info != null && !contextMenuOpen) {
            selectedPosition = info.position;
        }
        // The activity is stored in HomeV3.contextActivity only while WiGame.useOldHome is false.
        if (!WiGame.useOldHome) {
            HomeV3.contextActivity = this;
        }
        menu.add(0, 1, 0, R.string.wy_context_item_reply_floor_host);
        // On page 0 the floor reply item is left out for position 0, the host; later pages always
        // offer it, with the floor numbered as in the rows.
        if (pageIndex == 0) {
            if (selectedPosition > 0) {
                menu.add(0, 2, 0,
                         String.format(getString(R.string.wy_context_item_reply_x_floor), selectedPosition));
            }
        } else {
            menu.add(0, 2, 0, String.format(getString(R.string.wy_context_item_reply_x_floor),
                                            (pageIndex * PAGE_LIMIT + selectedPosition + 1)));
        }
        menu.add(0, 5, 0, R.string.wy_context_item_view_user);
        // Only one of focus and remove-focus is offered, based on starred.
        if (starred) {
            menu.add(0, 4, 0, R.string.wy_context_item_remove_focus);
        } else {
            menu.add(0, 3, 0, R.string.wy_context_item_focus_topic);
        }

        // Reset so the next long press reads its position from menuInfo again.
        contextMenuOpen = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void filter(final ApiResponse response) {
        switch (response.requestCode) {
        case 57: // reply submitted
            if (response.failed) {
                //ignore
            } else {
                String id = response.getExtra("topic_id");
                // Only replies to this topic count, and the reload below is skipped while a
                // loading overlay is already showing.
                if (topicId.equals(id)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!ImageLoader.isLoading(contentFrame)) {
                                // A new reply can start a new page: 50 posts become 51, giving 3
                                // pages, and the view jumps to the last page, index 2.
                                postCount++;
                                int total = (postCount + PAGE_LIMIT - 1) / PAGE_LIMIT;
                                if (total != pageSeekBar.getMax() + 1) {
                                    pageSeekBar.setMax(total - 1);
                                }
                                pageIndex = total - 1;
                                pageSeekBar.setProgress(pageIndex);
                                // The count and rows are cleared before the reload; the fetch
                                // response then sets postCount again.
                                postCount = 0;
                                posts.clear();
                                refreshAdapter();

                                loadPage();
                            }
                        }
                    });
                }
            }
            break;
        }
    }
}
