/*
 * Shows a conversation with one other user, named by the "user_id" extra, and lets the current
 * user send messages to them. Messages are fetched in pages of 25 through
 * ChallengeApi.getMessages, using the number already held as the offset. Each page is reversed and
 * put in front of the list, so later pages appear above earlier ones. Row 0 of the adapter is a
 * load-more row and message k sits at row k + 1, styled by whether its sender is the current user.
 * A sent message comes back as one Message appended at the end, and the avatar bitmaps in the
 * cache map are recycled on destroy.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.Message;
import com.wiyun.game.model.User;
import com.wiyun.game.c.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageList extends ListActivity implements View.OnClickListener, EventListener {
    private FrameLayout contentView;

    /**
     * The other user's id from the intent, used for fetching, marking read and sending, and for
     * that user's avatar.
     */
    private String userId;
    /**
     * Shown on every row not sent by the current user; messages themselves are not consulted for a
     * name or avatar.
     */
    private String username, avatarUrl;
    /**
     * Fetched pages are inserted at index 0 and sent messages appended; message k is displayed at
     * list row k + 1.
     */
    private List<Message> messages;
    private EditText inputEdit;
    private TimeFormatter formatter;
    /**
     * Total taken from each fetched response and incremented per sent message; compared with
     * messages.size() to decide whether another page can be loaded.
     */
    private int totalCount;
    /**
     * Set once the user asks for another page; while true, a fetched page no longer scrolls the
     * list to the end.
     */
    private boolean loadingMore;
    /**
     * Passed to ImageLoader.loadBitmap for every avatar; recycleBitmaps recycles its bitmaps and
     * empties it.
     */
    Map<String, Bitmap> avatarCache;

    private BroadcastReceiver imageReceiver = new MessageImageReceiver(this);

    /**
     * View type for the load more row
     */
    private static final int LOAD_MORE = 3;

    /**
     * View type for a message left by the user
     */
    private static final int MY_MESSAGE = 2;

    /**
     * View type for a message left by other users
     */
    private static final int USER_MESSAGE = 1;


    /**
     * Row 0 is always LOAD_MORE. Other rows compare the message's sender with
     * WiGame.getCurrentUserId, so the current user's messages get the my-message layout.
     */
    private int getViewType(int position) {
        switch (position) {
            case 0:
                return LOAD_MORE;
            default:
                Message m = (Message) getItemAt(position);
                return WiGame.getCurrentUserId().equals(m.getUserId()) ? MY_MESSAGE : USER_MESSAGE;
        }
    }

    /**
     * Besides reading extras, this creates the list, cache and formatter and registers the
     * receiver and bus handler; onDestroy undoes both registrations.
     */
    private void readIntent() {
        Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");
        username = intent.getStringExtra("username");
        avatarUrl = intent.getStringExtra("avatar");

        messages = new ArrayList<Message>();
        avatarCache = new HashMap<String, Bitmap>();
        formatter = new TimeFormatter(true);

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
        EventBus.getInstance().addHandler(this);
    }

    private Object getItemAt(int i) {
        switch (i) {
            case 0:
                return null;
            default:
                // Shifts by one for the load-more row: with 3 messages, row 2 gives
                // messages.get(1), and row 4 is past the end and gives null.
                return i - 1 < messages.size() ? messages.get(i - 1) : null;
        }
    }

    private void initViews() {
        contentView = (FrameLayout)findViewById(android.R.id.content);
        inputEdit = (EditText)findViewById(R.id.wy_edit);
        Button sendButton = (Button)findViewById(R.id.wy_button);
        sendButton.setOnClickListener(this);

        // Set after readIntent has created messages, which getCount reads.
        setListAdapter(new MessageAdapter());
    }

    /**
     * Refresh the ListView
     */
    final void refreshList() {
        // Package-private and final; null-checked because onDestroy clears the adapter before
        // posted UI work may run.
        final ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter)adapter).notifyDataSetChanged();
        }
    }

    /**
     * Skips null or already recycled entries, then clears the map so none is recycled twice.
     */
    private void recycleBitmaps() {
        for (Bitmap bitmap : avatarCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        avatarCache.clear();
    }

    private void loadMore() {
        // Nothing is requested once every message is held. With 60 in total and 25 held, it asks
        // for offset 25 and count 25; with all 60 held, a tap does nothing.
        if (totalCount > messages.size()) {
            loadingMore = true;
            ImageLoader.showLoading(contentView);
            ChallengeApi.getMessages(userId, messages.size(), 25);
        }
    }

    @Override
    public void handle(final ApiResponse r) {
        switch (r.requestCode) {
            case 63: {
                // A failed fetch toasts r.data and closes the screen, whether it was the first
                // page or a later one.
                if (r.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MessageList.this, (String)r.data, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    // Each successful page marks the conversation read before the list is updated.
                    ChallengeApi.markMessagesRead(userId);

                    List<Message> messagesFetched = (List<Message>) r.data;
                    // Copied before reversing, so the list in r.data keeps the order it arrived
                    // in.
                    final List<Message> tmp = new ArrayList<Message>(messagesFetched);
                    Collections.reverse(tmp);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            totalCount = r.totalCount;
                            // Inserting at 0 puts the page above what is shown: holding [c, d], a
                            // fetched page [b, a] is reversed to [a, b] and the list becomes [a,
                            // b, c, d].
                            messages.addAll(0, tmp);
                            ImageLoader.hideLoading(contentView);
                            refreshList();
                            // Only before another page has been requested: the first load scrolls
                            // to row messages.size(), which is the last message row because row 0
                            // is load-more; with 25 messages, that is row 25.
                            if (!loadingMore) {
                                getListView().setSelectionFromTop(messages.size(), 0);
                            }
                        }
                    });
                }
                break;
            }
            case 65: {
                if (r.failed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageLoader.hideLoading(contentView);
                            Toast.makeText(MessageList.this, (String)r.data, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // On success, r.data is the single sent Message.
                    final Message m = (Message) r.data;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Counting the sent message keeps the load-more hint and loadMore's
                            // comparison in step: showing 25 of 60 becomes 26 of 61.
                            totalCount ++;
                            messages.add(m);
                            ImageLoader.hideLoading(contentView);
                            // The input is cleared only after a successful send, so the text
                            // survives a failure.
                            inputEdit.setText(null);
                            refreshList();
                            getListView().setSelectionFromTop(messages.size()-1, 0);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.wy_button) {
            String message = inputEdit.getText().toString().trim();
            // Blank or whitespace-only input sends nothing and shows no toast.
            if (!TextUtils.isEmpty(message)) {
                ImageLoader.showLoading(contentView);
                ChallengeApi.sendMessage(userId, message);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wy_activity_message_list);

        readIntent();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached before the receiver and handler are removed and before the
        // cached avatar bitmaps are recycled.
        setListAdapter(null);
        ImageLoader.hideLoading(contentView);
        unregisterReceiver(imageReceiver);
        EventBus.getInstance().removeHandler(this);
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int pos, final long id) {
        // Only the load-more row reacts to taps; message rows do nothing.
        switch (getViewType(pos)) {
            case LOAD_MORE:
                loadMore();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The first page starts at offset 0 while loadingMore is still false, so its arrival
        // scrolls to the latest message.
        ImageLoader.showLoading(contentView);
        ChallengeApi.getMessages(userId, 0, 25);
    }

    @Override
    public boolean onSearchRequested() {
        return false; // disallow search
    }

    private static final class MessageViewHolder {
        int viewType;

        TextView nameText;
        TextView timeText;
        TextView contentText;

        ImageView avatarView;
    }

    private final class MessageAdapter extends BaseAdapter {

        private View bindLoadHint(View convertView, ViewGroup parent) {
            MessageViewHolder vh;
            // Without a getViewTypeCount override, recycled rows of any layout arrive here; the
            // tag's viewType decides reuse, and the hint uses nameText and timeText as its two
            // lines.
            if (convertView == null || ((MessageViewHolder)convertView.getTag()).viewType != LOAD_MORE) {
                LayoutInflater viewFactory = LayoutInflater.from(MessageList.this);
                convertView = viewFactory.inflate(R.layout.wy_list_item_load_hint2, null);
                vh = new MessageViewHolder();
                vh.viewType = LOAD_MORE;
                vh.nameText = (TextView)convertView.findViewById(R.id.wy_text);
                vh.timeText = (TextView)convertView.findViewById(R.id.wy_text2);

                convertView.setTag(vh);
            } else {
                vh = (MessageViewHolder)convertView.getTag();
            }

            if (messages.size() < totalCount) {
                // Shows how many the next tap would load, capped at the page size: with 60 in
                // total, holding 25 shows 25 more and holding 50 shows 10.
                int left = Math.min(totalCount - messages.size(), 25);
                vh.nameText.setText(String.format(getString(R.string.wy_label_load_prev_x_more), left));
            } else {
                vh.nameText.setText(R.string.wy_label_no_more_to_load);
            }
            // The second line reads messages.size() of totalCount, such as 0 of 0 before the first
            // page arrives.
            vh.timeText.setText(String.format(
                    getString(R.string.wy_label_showing_x_of_y), messages.size(), totalCount));
            return convertView;
        }

        private View bindMyMessage(View convertView, ViewGroup parent, final Message m) {
            MessageViewHolder vh;
            // This layout has no name view, so the holder's nameText stays null for MY_MESSAGE
            // rows.
            if (convertView == null || ((MessageViewHolder)convertView.getTag()).viewType != MY_MESSAGE) {
                LayoutInflater viewFactory = LayoutInflater.from(MessageList.this);
                convertView = viewFactory.inflate(R.layout.wy_list_item_my_message, null);
                vh = new MessageViewHolder();
                vh.viewType = MY_MESSAGE;
                vh.timeText = (TextView)convertView.findViewById(R.id.wy_text2);
                vh.contentText = (TextView)convertView.findViewById(R.id.wy_text3);
                vh.avatarView = (ImageView)convertView.findViewById(R.id.wy_image);

                convertView.setTag(vh);
            } else {
                vh = (MessageViewHolder)convertView.getTag();
            }

            User myself = WiGame.getCurrentUser();
            vh.timeText.setText(formatter.formatRelativeTime(MessageList.this, m.getSentTime()));
            vh.contentText.setText(m.getBody());
            // The avatar comes from the current user's own id and URL, not from the message.
            vh.avatarView.setImageBitmap(ImageLoader.loadBitmap(MessageList.this, avatarCache, false, "p_", myself.getUserId(), myself.getAvatarUrl()));
            return convertView;
        }

        private View bindUserMessage(View convertView, ViewGroup parent, final Message m) {
            MessageViewHolder vh;
            if (convertView == null || ((MessageViewHolder)convertView.getTag()).viewType != USER_MESSAGE) {
                LayoutInflater viewFactory = LayoutInflater.from(MessageList.this);
                convertView = viewFactory.inflate(R.layout.wy_list_item_user_message, null);
                vh = new MessageViewHolder();
                vh.viewType = USER_MESSAGE;
                vh.nameText = (TextView)convertView.findViewById(R.id.wy_text);
                vh.timeText = (TextView)convertView.findViewById(R.id.wy_text2);
                vh.contentText = (TextView)convertView.findViewById(R.id.wy_text3);
                vh.avatarView = (ImageView)convertView.findViewById(R.id.wy_image);

                convertView.setTag(vh);
            } else {
                vh = (MessageViewHolder)convertView.getTag();
            }

            vh.nameText.setText(username);
            vh.timeText.setText(formatter.formatRelativeTime(MessageList.this, m.getSentTime()));
            vh.contentText.setText(m.getBody());
            // Every row from the other user uses the name and avatar taken from the intent.
            vh.avatarView.setImageBitmap(ImageLoader.loadBitmap(MessageList.this, avatarCache, false, "p_", userId, avatarUrl));
            return convertView;
        }

        @Override
        public int getCount() {
            // One extra row for load-more, so an empty conversation still has 1 row.
            return messages.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            // Rows are resolved through getItemAt instead, so this returns null for every
            // position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The same view type drives the cast of getItemAt: both message types get a Message,
            // and LOAD_MORE takes no item.
            switch (getViewType(i)) {
                case LOAD_MORE: {
                    view = bindLoadHint(view, viewGroup);
                    break;
                }
                case MY_MESSAGE: {
                    view = bindMyMessage(view, viewGroup, (Message) getItemAt(i));
                    break;
                }
                case USER_MESSAGE: {
                    view = bindUserMessage(view, viewGroup, (Message) getItemAt(i));
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown tag");
            }
            return view;
        }
    }
}
