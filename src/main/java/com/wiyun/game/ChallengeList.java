/*
 * Shows the player's challenges for one app in a two-tab list: pending challenge requests and
 * per-definition challenge results. Pages of 25 are requested through ChallengeApi. Replies arrive
 * asynchronously through the EventBus into handle, which appends them to the tab's list, stores
 * the server total and refreshes the adapter on the UI thread. The adapter always shows one row
 * past the loaded items: a load row that calls loadNextPage, or a help message when the list is
 * empty. Both tabs share totalCount and tabMode, so switching tabs clears the target list and
 * restarts paging at offset 0.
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
import com.wiyun.game.model.Challenge;
import com.wiyun.game.model.ChallengeDefinition;
import com.wiyun.game.model.ChallengeRequest;
import com.wiyun.game.model.ChallengeStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered with the EventBus both as a handler (handle) and as a filter (filter), and as a
 * receiver for image download broadcasts; all three registrations are removed in onDestroy.
 */
public class ChallengeList extends ListActivity
		implements View.OnClickListener, ButtonStateListener, EventListener {
	/**
	 * Created when the field is initialised, registered in initData for the IMAGE_DOWNLOADED
	 * action and unregistered in onDestroy.
	 */
	private BroadcastReceiver downloadReceiver = new ChallengeListImageReceiver(this);
	private String appId;
	/**
	 * 1 selects the pending tab and 2 the results tab; every row lookup, count and page request
	 * branches on it.
	 */
	private int tabMode;
	private Button tabButton;
	private Button tabButton2;
	private FrameLayout contentFrame;
	/**
	 * Token returned by the last listPendingChallenges or listChallengeHistory call. Page
	 * responses whose requestId differs are ignored, so a page from a superseded request is never
	 * appended after a tab switch or reload.
	 */
	private long requestId;

	private List<ChallengeRequest> pendingChallenges;
	private List<ChallengeStats> challengeResults;
	/**
	 * Server-reported size of whichever tab is showing. It is reset to 0 when a tab reloads, so no
	 * further page is offered until the first reply arrives.
	 */
	private int totalCount;

	/**
	 * Bitmaps passed to ImageLoader.loadBitmap for avatars and challenge icons; this activity owns
	 * them and recycles them in onDestroy.
	 */
	Map<String, Bitmap> bitmapCache;

	/**
	 * Called after any change to the lists or tabMode so the list re-reads getCount and rebuilds
	 * its rows; it does nothing once onDestroy has removed the adapter.
	 */
	final void refreshAdapter() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	/**
	 * Maps a row to its data: loaded items fill positions 0..size-1, and the position just past
	 * them returns null (the load row). With an empty list, position 0 returns the tab's help
	 * string instead. Example: three pending challenges give items at 0–2 and null at 3.
	 */
	private Object getItemAt(int position) {
		if (tabMode == 1) {
			return pendingChallenges.isEmpty() ? getString(R.string.wy_label_no_pending_challenges) : (position < pendingChallenges.size() ? pendingChallenges.get(position) : null);
		} else {
			return challengeResults.isEmpty() ? getString(R.string.wy_label_no_challenge_results) : (position < challengeResults.size() ? challengeResults.get(position) : null);
		}
	}

	/**
	 * Returns row kinds matching ViewHolder.viewType, chosen by the same rules as getItemAt.
	 * Example: the results tab with 2 items gives 2, 2, 3, and an empty list gives 4 for its
	 * single row.
	 */
	private int getItemViewType(int position) {
		if (tabMode == 1) {
			return pendingChallenges.isEmpty() ? 4 : (position < pendingChallenges.size() ? 1 : 3);
		}

		return challengeResults.isEmpty() ? 4 : (position < challengeResults.size() ? 2 : 3);
	}

	/**
	 * Must run before initViews and before any bus event, because handle and the adapter
	 * dereference both lists. The activity starts on the pending tab.
	 */
	private void initData() {
		appId = getIntent().getStringExtra("app_id");
		tabMode = 1;
		pendingChallenges = new ArrayList<ChallengeRequest>();
		challengeResults = new ArrayList<ChallengeStats>();
		bitmapCache = new HashMap<String, Bitmap>();

		final IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(downloadReceiver, filter);
		EventBus.getInstance().addHandler(this);
		EventBus.getInstance().addFilter(this);
	}

	private void initViews() {
		// The activity's content frame is where ImageLoader shows and hides the progress indicator.
		contentFrame = (FrameLayout) findViewById(android.R.id.content);
		tabButton = (Button) findViewById(R.id.wy_tab);
		tabButton.setOnClickListener(this);
		// The pending tab starts selected to match tabMode 1; onClick uses the selected state to
		// ignore taps on the current tab.
		tabButton.setSelected(true);
		tabButton2 = (Button) findViewById(R.id.wy_tab2);
		tabButton2.setOnClickListener(this);

		setListAdapter(new ChallengeAdapter());
	}

	/**
	 * Recycles every cached bitmap not already recycled, then empties the cache so no entry keeps
	 * a recycled bitmap.
	 */
	private void recycleBitmaps() {
		for (final Bitmap bmp : bitmapCache.values()) {
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		bitmapCache.clear();
	}

	/**
	 * Requests the next 25 items of the current tab, starting at the number already loaded, but
	 * only while the server total exceeds that number. Example: totalCount 60 with 50 loaded
	 * requests offset 50, and the reply holds up to 10 items. Both requests update requestId.
	 */
	private void loadNextPage() {
		if (tabMode == 1) {
			if (totalCount > pendingChallenges.size()) {
				final int offset = pendingChallenges.size();
				ImageLoader.showLoading(contentFrame);
				requestId = ChallengeApi.listPendingChallenges(appId, offset, 25);
			}
		} else {
			if (totalCount > challengeResults.size()) {
				final int offset = challengeResults.size();
				ImageLoader.showLoading(contentFrame);
				requestId = ChallengeApi.listChallengeHistory(appId, offset, 25);
			}
		}
	}

	@Override
	public void handle(final ApiResponse response) {
		switch (response.requestCode) {
			case 43: {
				// pending challenges page
				if (response.requestId == requestId) {
					// A failed page shows the error text carried in data and closes the activity.
					if (response.failed) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChallengeList.this, (String) response.data, Toast.LENGTH_SHORT).show();
								finish();
							}
						});
					} else {
						final List<ChallengeRequest> challenges = (List<ChallengeRequest>) response.data;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (response.requestId != requestId) {
									return; // superseded by a tab switch meanwhile
								}
								// Pages are appended, so positions stay stable while paging; a list is
								// cleared only when its tab reloads from offset 0.
								pendingChallenges.addAll(challenges);
								totalCount = response.totalCount;
								refreshAdapter();
								ImageLoader.hideLoading(contentFrame);
							}
						});
					}
				}
				break;
			}
			case 44: {
				// challenge history page
				String responseAppId = response.getExtra("app_id");
				if (TextUtils.equals(responseAppId, appId)) {
					if (response.failed) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChallengeList.this, (String) response.data, Toast.LENGTH_SHORT).show();
								finish();
							}
						});
					} else {
						final List<ChallengeStats> history = (List<ChallengeStats>) response.data;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (response.requestId != requestId) {
									return; // superseded by a tab switch meanwhile
								}
								challengeResults.addAll(history);
								totalCount = response.totalCount;
								refreshAdapter();
								ImageLoader.hideLoading(contentFrame);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public void filter(ApiResponse response) {
		switch (response.requestCode) {
			case 51: {
				if (!response.failed) {
					// the views are touched on the UI thread, not on the bus thread of the filter
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (tabMode == 1) {
								totalCount = 0;
								pendingChallenges.clear();
								tabMode = 1;
								refreshAdapter();
								ImageLoader.showLoading(contentFrame);
								requestId = ChallengeApi.listPendingChallenges(appId, 0, 25);
							}
						}
					});
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.wy_tab || id == R.id.wy_tab2) {
			if (!v.isSelected()) {
				tabButton.setSelected(false);
				tabButton2.setSelected(false);
				v.setSelected(true);
				if (id == R.id.wy_tab) {
					//pending challenges
					totalCount = 0;
					pendingChallenges.clear();
					tabMode = 1;
					refreshAdapter();
					ImageLoader.showLoading(contentFrame);
					requestId = ChallengeApi.listPendingChallenges(appId, 0, 25);
				} else {
					//challenge results
					totalCount = 0;
					challengeResults.clear();
					tabMode = 2;
					refreshAdapter();
					ImageLoader.showLoading(contentFrame);
					requestId = ChallengeApi.listChallengeHistory(appId, 0, 25);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView for the no-title feature to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wy_activity_challenge_list);
		// initData runs first so the lists exist before initViews sets the adapter that reads
		// them.
		initData();
		initViews();
	}

	@Override
	protected void onDestroy() {
		// The adapter is detached first and the bitmaps recycled last, so no row is still bound to
		// a cached bitmap when it is recycled.
		setListAdapter(null);
		ImageLoader.hideLoading(contentFrame);
		unregisterReceiver(downloadReceiver);
		EventBus.getInstance().removeHandler(this);
		EventBus.getInstance().removeFilter(this);
		recycleBitmaps();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Pending rows open the challenge detail, using the app id from the challenge's own
		// definition. Result rows open the history for that definition under this activity's app
		// id. The load row fetches the next page, and the help row (type 4) does nothing.
		switch (getItemViewType(position)) {
			case 1: {
				ChallengeRequest item = (ChallengeRequest) getItemAt(position);
				Intent intent = new Intent();
				intent.putExtra("app_id", item.getDefinition().getAppId());
				intent.putExtra("challenge_id", item.getChallenge().getId());
				WiGame.activityHost.startPage(ChallengeDetail.class, intent);
				break;
			}
			case 2: {
				ChallengeStats item = (ChallengeStats) getItemAt(position);
				Intent intent = new Intent();
				intent.putExtra("app_id", appId);
				intent.putExtra("challenge_defid", item.getDefinition().getDefinitionId());
				intent.putExtra("challenge_defname", item.getDefinition().getName());
				WiGame.activityHost.startPage(ChallengeHistoryList.class, intent);
				break;
			}
			case 3:
				loadNextPage();
				break;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The first page is requested here, after onCreate has set up the views, lists and
		// listeners, so the reply can always be handled.
		super.onPostCreate(savedInstanceState);
		ImageLoader.showLoading(contentFrame);
		requestId = ChallengeApi.listPendingChallenges(appId, 0, 25);
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * One holder type serves all four row layouts; only the fields bound for its viewType are set,
	 * e.g. help rows use text1 alone.
	 */
	private static final class ViewHolder {
		int viewType; //1: challenge, 2: result, 3: load, 4: help
		TextView text1;
		TextView text2;
		TextView text3;
		TextView text4;
		TextView text5;
		TextView text6;
		TextView text7;
		TextView text8;
		ImageView image;
	}

	/**
	 * Reads the activity's lists directly. getView dispatches on the activity's private
	 * getItemViewType, and each builder reuses a convert view only when its holder's viewType
	 * matches, otherwise inflating a fresh layout.
	 */
	private final class ChallengeAdapter extends BaseAdapter {
		private View buildChallengeView(View convertView, ViewGroup parent, ChallengeRequest item) {
			View view;
			// A convert view of another row kind is replaced, because its holder lacks this
			// layout's fields.
			if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 1) {
				LayoutInflater inflater = LayoutInflater.from(ChallengeList.this);
				view = inflater.inflate(R.layout.wy_list_item_challenge, null);

				ViewHolder holder = new ViewHolder();
				holder.viewType = 1;
				holder.text1 = (TextView) view.findViewById(R.id.wy_text);
				holder.text2 = (TextView) view.findViewById(R.id.wy_text2);
				holder.text3 = (TextView) view.findViewById(R.id.wy_text3);
				holder.text4 = (TextView) view.findViewById(R.id.wy_text4);
				holder.image = (ImageView) view.findViewById(R.id.wy_image);
				view.setTag(holder);
			} else {
				view = convertView;
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			Challenge challenge = item.getChallenge();
			ChallengeDefinition definition = item.getDefinition();
			holder.text1.setText(definition.getName());
			holder.text2.setText(String.format(getString(R.string.wy_label_challenge_from_x), challenge.getUsername()));
			holder.text3.setText(challenge.getMessage());
			holder.text4.setText(String.format(getString(R.string.wy_label_bid_x), challenge.getBidPoint()));
			// The avatar comes from ImageLoader.loadBitmap with the shared bitmap cache, passing the
			// "p_" prefix, the user id and the avatar URL.
			holder.image.setImageBitmap(ImageLoader.loadBitmap(ChallengeList.this, bitmapCache, false,
					"p_", challenge.getUserId(), challenge.getAvatarUrl()));
			return view;
		}

		private View buildResultView(View convertView, ViewGroup parent, ChallengeStats item) {
			View view;
			if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 2) {
				LayoutInflater inflater = LayoutInflater.from(ChallengeList.this);
				view = inflater.inflate(R.layout.wy_list_item_challenge_results, null);

				ViewHolder holder = new ViewHolder();
				holder.viewType = 2;
				holder.text1 = (TextView) view.findViewById(R.id.wy_text);
				holder.text2 = (TextView) view.findViewById(R.id.wy_text2);
				holder.text3 = (TextView) view.findViewById(R.id.wy_text3);
				holder.text4 = (TextView) view.findViewById(R.id.wy_text4);
				holder.text5 = (TextView) view.findViewById(R.id.wy_text5);
				holder.text6 = (TextView) view.findViewById(R.id.wy_text6);
				holder.text7 = (TextView) view.findViewById(R.id.wy_text7);
				holder.text8 = (TextView) view.findViewById(R.id.wy_text8);
				holder.image = (ImageView) view.findViewById(R.id.wy_image);
				view.setTag(holder);
			} else {
				view = convertView;
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			ChallengeDefinition definition = item.getDefinition();
			holder.text1.setText(definition.getName());
			holder.text2.setText(String.valueOf(item.getWinCount()));
			holder.text3.setText(String.valueOf(item.getLossCount()));
			holder.text4.setText(String.valueOf(item.getTieCount()));
			holder.text5.setText(String.valueOf(item.getRejectCount()));

			// One StringBuilder is reset between fields. Win points get a leading '+'. Loss points
			// come as a positive number and get a leading '-' unless 0. The balance is win less loss
			// points, with '+' added when positive. Example: win 30 and loss 10 give "+30", "-10"
			// and a balance of 20 shown as "+20" after the label.
			StringBuilder sb = new StringBuilder();
			sb.append('+').append(item.getWinPoints());
			holder.text6.setText(sb.toString());
			sb.setLength(0);
			if (item.getLossPoints() != 0) {
				sb.append('-');
			}
			sb.append(item.getLossPoints());
			holder.text7.setText(sb.toString());
			sb.setLength(0);

			int balance = item.getWinPoints() - item.getLossPoints();
			sb.append(getString(R.string.wy_label_balance_points)).append(": ");
			if (balance > 0) {
				sb.append('+');
			}
			sb.append(balance);
			holder.text8.setText(sb.toString());

			holder.image.setImageBitmap(ImageLoader.loadBitmap(ChallengeList.this, bitmapCache, false, "cha_",
					definition.getDefinitionId(), definition.getIconUrl()));
			return view;
		}

		private View buildLoadHintView(View convertView, ViewGroup parent) {
			View view;
			if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 3) {
				LayoutInflater inflater = LayoutInflater.from(ChallengeList.this);
				view = inflater.inflate(R.layout.wy_list_item_load_hint, null);

				ViewHolder holder = new ViewHolder();
				holder.viewType = 3;
				holder.text1 = (TextView) view.findViewById(R.id.wy_text);
				holder.text2 = (TextView) view.findViewById(R.id.wy_text2);

				view.setTag(holder);
			} else {
				view = convertView;
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			// Number of loaded items in the current tab.
			int count;
			if (tabMode == 1) {
				count = pendingChallenges.size();
			} else {
				count = challengeResults.size();
			}

			// Offers at most one page: with 60 total and 50 loaded it shows 10 more, and with 60
			// of 60 it shows the no-more label. The second line always shows the loaded count out
			// of the total.
			if (count < totalCount) {
				int toLoad = Math.min(totalCount - count, 25);
				holder.text1.setText(String.format(getString(R.string.wy_label_load_next_x_more), toLoad));
			} else {
				holder.text1.setText(R.string.wy_label_no_more_to_load);
			}
			holder.text2.setText(String.format(getString(R.string.wy_label_showing_x_of_y), count, totalCount));
			return view;
		}

		private View buildHelpView(View convertView, ViewGroup parent, String item) {
			View view;
			if (convertView == null || ((ViewHolder) convertView.getTag()).viewType != 4) {
				LayoutInflater inflater = LayoutInflater.from(ChallengeList.this);
				view = inflater.inflate(R.layout.wy_list_item_help, null);

				ViewHolder holder = new ViewHolder();
				holder.viewType = 4;
				holder.text1 = (TextView) view.findViewById(R.id.wy_text);

				view.setTag(holder);
			} else {
				view = convertView;
			}

			ViewHolder holder = (ViewHolder) view.getTag();
			holder.text1.setText(item);
			return view;
		}

		@Override
		public int getCount() {
			// One extra row always follows the items: the load row, or the help row when the list
			// is empty (count 1).
			return tabMode == 1 ? pendingChallenges.size() + 1 : challengeResults.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Rows are resolved through the activity's getItemAt instead of this method.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			switch (ChallengeList.this.getItemViewType(position)) {
				case 1:
					return buildChallengeView(convertView, parent, (ChallengeRequest) getItemAt(position));
				case 2:
					return buildResultView(convertView, parent, (ChallengeStats) getItemAt(position));
				case 3:
					return buildLoadHintView(convertView, parent);
				case 4:
					return buildHelpView(convertView, parent, (String) getItemAt(position));
				default:
					// Not reached while getItemViewType returns only 1–4.
					throw new IllegalArgumentException("unknown tag");
			}
		}
	}
}
