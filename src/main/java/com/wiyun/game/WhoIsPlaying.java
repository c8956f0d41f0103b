/*
 * Shows the players of one app in a list, switching between a friends scope and an everyone scope
 * with two tabs, and fetches them in pages of 25 through ChallengeApi. Results come back through
 * the EventBus: handle takes the player-list response, and filter reloads the friends list after
 * another successful request. The fields players, totalCount, selfIncluded and requestId are
 * shared by the response code and the UI code, and list changes are posted to runOnUiThread. The
 * adapter builds its rows from getRowType and getRowItem: a "myself" header, the current user, a
 * header for the scope, the fetched players, and one trailing load-more or help row.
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

public class WhoIsPlaying extends ListActivity implements View.OnClickListener, ButtonStateListener, EventListener {

	private FrameLayout container;
	private Button friendsTab;
	private Button everyoneTab;

	// 1: friends, 2: everyone
	private int scope;
	/**
	 * Row kinds returned by getRowType; each is also stored in ViewHolder.viewType, so a recycled
	 * view is reused only for the same kind of row.
	 */
	private final static int TAG_HEADER = 1;
	private final static int TAG_ITEM = 2;
	private final static int TAG_LOAD_MORE = 3;
	private final static int TAG_HELP = 4;

	/**
	 * Fetched players for the current scope. In the everyone scope the current user is taken out,
	 * because row 1 already shows them.
	 */
	private List<User> players;
	/**
	 * Total reported by the server, which counts the current user if present; loadNextPage fetches
	 * only while it exceeds players.size().
	 */
	private int totalCount;
	/**
	 * True once the current user was found and removed from an everyone page. The next server
	 * offset then adds one, so pages stay aligned: 25 fetched with self removed leaves 24 players,
	 * and the next offset is 25.
	 */
	private boolean selfIncluded;
	// the page asked for last; a page of the other tab that comes later is dropped
	private long requestId;

	private String appId;

	/**
	 * Listens for image-download broadcasts; registered in initState and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver imageReceiver = new PlayersAndNoticesImageReceiver(this);
	/**
	 * Avatar bitmaps filled through ImageLoader.loadBitmap; recycleAvatars frees them in
	 * onDestroy.
	 */
	Map<String, Bitmap> avatarCache;

	/**
	 * Each registration here (receiver, EventBus handler and filter) has a matching removal in
	 * onDestroy.
	 */
	private void initState() {
		Intent intent = getIntent();
		appId = intent.getStringExtra("app_id");

		players = new ArrayList<User>();
		avatarCache = new HashMap<String, Bitmap>();

		// Starts on friends, matching friendsTab being marked selected in initViews.
		scope = 1;

		IntentFilter downloadedFilter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, downloadedFilter);
		EventBus.getInstance().addHandler((EventListener) this);
		EventBus.getInstance().addFilter((ButtonStateListener) this);
	}

	private void initViews() {
		container = (FrameLayout) findViewById(android.R.id.content);
		friendsTab = (Button) findViewById(R.id.wy_tab);
		friendsTab.setSelected(true);
		friendsTab.setOnClickListener(this);
		everyoneTab = (Button) findViewById(R.id.wy_tab2);
		everyoneTab.setOnClickListener(this);
		setListAdapter(new PlayerListAdapter());
	}

	/**
	 * getCount is always 3 + players.size() + 1, so the default branch covers the players and
	 * exactly one trailing row. With 2 players, positions 3 and 4 are items and 5 is load-more;
	 * with no players, position 3 is the help row.
	 */
	private int getRowType(int position) {
		int tag = 0;
		switch (position) {
			case 0:
				tag = TAG_HEADER;
				break;

			case 1:
				tag = TAG_ITEM;
				break;

			case 2:
				tag = TAG_HEADER;
				break;

			default:
				if (players.isEmpty()) {
					tag = TAG_HELP;
				} else if (position - 3 < players.size()) {
					tag = TAG_ITEM;
				} else {
					tag = TAG_LOAD_MORE;
				}
				break;
		}
		return tag;
	}

	/**
	 * Mirrors getRowType; the load-more row gets null, because getLoadMoreView reads the fields
	 * directly.
	 */
	private Object getRowItem(int position) {
		Object item = null;
		switch (position) {
			case 0:
				item = getString(R.string.wy_label_myself);
				break;

			case 1:
				item = WiGame.getCurrentUser();
				break;

			case 2:
				item = getString(scope == 1 ? R.string.wy_label_friends : R.string.wy_label_everyone);
				break;

			default:
				if (players.isEmpty()) {
					item = getString(scope == 1 ? R.string.wy_label_share_game_to_your_friends
							: R.string.wy_label_nobody_playing_this_game);
				} else if (position - 3 < players.size()) {
					item = players.get(position - 3);
				}
				break;
		}
		return item;
	}

	/**
	 * The adapter can be null after onDestroy sets it so, hence the check.
	 */
	final void refreshAdapter() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	private void recycleAvatars() {
		for (Bitmap avatar : avatarCache.values()) {
			if ((avatar != null) && (!avatar.isRecycled())) {
				avatar.recycle();
			}
		}
		avatarCache.clear();
	}

	/**
	 * Offset skips the removed current user; the new requestId makes any earlier outstanding page
	 * be ignored.
	 */
	private void loadNextPage() {
		if (totalCount > players.size()) {
			ImageLoader.showLoading(container);
			requestId = ChallengeApi.getPlayers(appId, scope == 1, players.size() + (selfIncluded ? 1 : 0), 25);
		}
	}

	@Override
	public void handle(ApiResponse resp) {
		// Request code 60 is the player-page response started by ChallengeApi.getPlayers here.
		switch (resp.requestCode) {
			case 60:
				// A page from an older request, such as one for the tab just left, is dropped.
				if (resp.requestId != requestId) {
					break;
				}
				if (!resp.failed) {
					totalCount = resp.totalCount;
					final List<User> newItems = (List<User>) resp.data;
					// Only in the everyone scope and only until found once. The loop breaks right
					// after remove, so the shrunk list is never indexed further.
					if (!selfIncluded && scope == 2) {
						String selfId = WiGame.getCurrentUserId();
						final int count = newItems.size();
						for (int i = 0; i < count; i++) {
							User u = newItems.get(i);
							if (selfId.equals(u.getUserId())) {
								selfIncluded = true;
								newItems.remove(i);
								break;
							}
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread, since a tab switch may have issued a
							// new request after the first check.
							if (resp.requestId != requestId)
								return;
							players.addAll(newItems);
							refreshAdapter();
							ImageLoader.hideLoading(container);
						}
					});
				} else {
					// On failure, resp.data holds the message text; the screen shows it and
					// closes.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WhoIsPlaying.this, (String) resp.data, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
				break;
		}
	}

	@Override
	public void filter(ApiResponse resp) {
		switch (resp.requestCode) {
			case 27:
				if (!resp.failed && scope == 1) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageLoader.showLoading(container);
							totalCount = 0;
							players.clear();
							selfIncluded = false;
							refreshAdapter();
							requestId = ChallengeApi.getPlayers(appId, true, 0, 25);
						}
					});
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		int rowId = v.getId();
		if ((rowId == R.id.wy_tab || rowId == R.id.wy_tab2) && !v.isSelected()) {
			friendsTab.setSelected(false);
			everyoneTab.setSelected(false);
			v.setSelected(true);
			if (rowId == R.id.wy_tab) {
				ImageLoader.showLoading(container);
				totalCount = 0;
				players.clear();
				scope = 1;
				selfIncluded = false;
				refreshAdapter();
				requestId = ChallengeApi.getPlayers(appId, true, 0, 25);
			} else {
				ImageLoader.showLoading(container);
				totalCount = 0;
				players.clear();
				scope = 2;
				selfIncluded = false;
				refreshAdapter();
				requestId = ChallengeApi.getPlayers(appId, false, 0, 25);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wy_activity_who_is_playing);

		initState();
		initViews();
	}

	@Override
	protected void onDestroy() {
		setListAdapter(null);
		ImageLoader.hideLoading(container);
		unregisterReceiver(imageReceiver);
		EventBus.getInstance().removeHandler((EventListener) this);
		EventBus.getInstance().removeFilter((ButtonStateListener) this);
		recycleAvatars();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (getRowType(position)) {
			case TAG_ITEM: {
				User u = (User) getRowItem(position);
				Intent userDashboardIntent = new Intent();
				userDashboardIntent.putExtra("user_id", u.getUserId());
				userDashboardIntent.putExtra("username", u.getUsername());
				userDashboardIntent.putExtra("avatar_url", u.getAvatarUrl());
				WiGame.activityHost.startPage(UserDashboard.class, userDashboardIntent);
				break;
			}

			case TAG_LOAD_MORE:
				loadNextPage();
				break;

			case TAG_HELP:
				Intent shareGameIntent = new Intent();
				shareGameIntent.putExtra("app_id", appId);
				shareGameIntent.putExtra("app_name", WiGame.getCurrentUser().getLastAppName());
				WiGame.activityHost.startPage(ShareGame.class, shareGameIntent);
				break;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ImageLoader.showLoading(container);
		requestId = ChallengeApi.getPlayers(appId, scope == 1, 0, 25);
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Fields a row kind does not use stay null; viewType is checked before a convertView is
	 * reused.
	 */
	private static final class ViewHolder {
		int viewType;
		TextView title;
		TextView subtitle;
		TextView detail;
		TextView extra;
		ImageView icon;
		ImageView avatar;
	}

	private final class PlayerListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Three fixed rows, the players, and one trailing load-more or help row.
			return 3 + players.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Rows are resolved by getRowItem instead, so this returns null.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * count adds the current user back, so it matches the server's totalCount. Example:
		 * totalCount 60, selfIncluded, 24 players gives count 25, next page min(35, 25) = 25, and
		 * "showing 24 of 59".
		 */
		private View getLoadMoreView(View convertView, ViewGroup parent) {
			View v;
			if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != TAG_LOAD_MORE) {
				LayoutInflater inflater = LayoutInflater.from(WhoIsPlaying.this);
				v = inflater.inflate(R.layout.wy_list_item_load_hint, null);
				ViewHolder holder = new ViewHolder();
				holder.viewType = TAG_LOAD_MORE;
				holder.title = (TextView) v.findViewById(R.id.wy_text);
				holder.subtitle = (TextView) v.findViewById(R.id.wy_text2);
				v.setTag(holder);
			} else {
				v = convertView;
			}

			ViewHolder holder = (ViewHolder) v.getTag();
			final int count = players.size() + (selfIncluded ? 1 : 0);
			int total = totalCount - (selfIncluded ? 1 : 0);

			if (count < totalCount) {
				final int nextPageSize = Math.min(totalCount - count, 25);
				holder.title.setText(String.format(getString(R.string.wy_label_load_next_x_more), nextPageSize));
			} else {
				holder.title.setText(R.string.wy_label_no_more_to_load);
			}
			holder.subtitle.setText(String.format(getString(R.string.wy_label_showing_x_of_y), players.size(), total));
			return v;
		}

		/**
		 * Subtitle shows only when state is 1. Detail uses the "playing" text for the current user
		 * and "last played" for others, and is hidden with no app name. Avatars come through
		 * avatarCache keyed with the "p_" prefix.
		 */
		private View getPlayerView(View convertView, ViewGroup parent, User item) {
			View v;
			if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != TAG_ITEM) {
				LayoutInflater inflater = LayoutInflater.from(WhoIsPlaying.this);
				v = inflater.inflate(R.layout.wy_list_item_who_is_playing, null);
				ViewHolder holder = new ViewHolder();
				holder.viewType = TAG_ITEM;
				holder.title = (TextView) v.findViewById(R.id.wy_text);
				holder.subtitle = (TextView) v.findViewById(R.id.wy_text2);
				holder.detail = (TextView) v.findViewById(R.id.wy_text3);
				holder.extra = (TextView) v.findViewById(R.id.wy_text4);
				holder.icon = (ImageView) v.findViewById(R.id.wy_image);
				holder.avatar = (ImageView) v.findViewById(R.id.wy_image2);
				v.setTag(holder);
			} else {
				v = convertView;
			}

			ViewHolder holder = (ViewHolder) v.getTag();
			User user = item;

			holder.title.setText(user.getUsername());
			holder.subtitle.setVisibility(user.getState() == 1 ? View.VISIBLE : View.GONE);
			if (TextUtils.isEmpty(user.getLastAppName())) {
				holder.detail.setVisibility(View.GONE);
			} else {
				holder.detail.setVisibility(View.VISIBLE);
				if (WiGame.getCurrentUserId().equals(user.getUserId())) {
					holder.detail.setText(String.format(getString(R.string.wy_label_playing_x), user.getLastAppName()));
				} else {
					holder.detail.setText(String.format(getString(R.string.wy_label_last_played_x), user
							.getLastAppName()));
				}
			}
			holder.extra.setText(String.valueOf(user.getPoint()));
			holder.icon.setImageResource(ImageLoader.getPlatformIcon(user.getPlatform()));
			holder.avatar.setImageBitmap(ImageLoader.loadBitmap(WhoIsPlaying.this, avatarCache, false, "p_", //$NON-NLS-1$
					user.getUserId(), user.getAvatarUrl()));
			return v;
		}

		private View getHelpView(View convertView, ViewGroup parent, String item) {
			View v;
			if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != TAG_HELP) {
				LayoutInflater inflater = LayoutInflater.from(WhoIsPlaying.this);
				v = inflater.inflate(R.layout.wy_list_item_clickable_help, null);
				ViewHolder holder = new ViewHolder();
				holder.viewType = TAG_HELP;
				holder.title = (TextView) v.findViewById(R.id.wy_text);
				v.setTag(holder);
			} else {
				v = convertView;
			}
			ViewHolder holder = (ViewHolder) v.getTag();
			holder.title.setText(item);
			return v;
		}

		private View getHeaderView(View convertView, ViewGroup parent, String item) {
			View v;
			if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != TAG_HEADER) {
				LayoutInflater inflater = LayoutInflater.from(WhoIsPlaying.this);
				v = inflater.inflate(R.layout.wy_list_item_who_is_playing_header, null);
				ViewHolder holder = new ViewHolder();
				holder.viewType = TAG_HEADER;
				holder.title = (TextView) v.findViewById(R.id.wy_text);
				v.setTag(holder);
			} else {
				v = convertView;
			}
			ViewHolder holder = (ViewHolder) v.getTag();
			holder.title.setText(item);
			return v;
		}

		/**
		 * An unknown row type throws, so every tag from getRowType needs a branch here.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int itemType = getRowType(position);
			final Object item = getRowItem(position);
			View v = null;
			switch (itemType) {
				case TAG_HEADER:
					v = getHeaderView(convertView, parent, (String) item);
					break;

				case TAG_ITEM:
					v = getPlayerView(convertView, parent, (User) item);
					break;

				case TAG_LOAD_MORE:
					v = getLoadMoreView(convertView, parent);
					break;

				case TAG_HELP:
					v = getHelpView(convertView, parent, (String) item);
					break;

				default:
					throw new IllegalArgumentException("unknown tag");
			}
			return v;
		}
	}
}
