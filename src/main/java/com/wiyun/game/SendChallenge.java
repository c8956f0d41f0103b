/*
 * Shows a screen where the player picks recipients from three lists and sends them a challenge,
 * with an optional bet, for a score passed in by the launching intent. After onCreate reads the
 * extras and registers for bus events and image broadcasts, onPostCreate requests the challenge
 * definition. When handle receives it, it fills the header and chains a friends request; the
 * neighbor and competitor lists are fetched only the first time their tab is opened. The list
 * adapter reads currentTab and the three user lists through itemType and itemAt, and the selection
 * map is kept across tabs. The send button checks the selection and the bid, calls
 * ChallengeApi.sendChallenge, and the activity finishes when that succeeds.
 */
package com.wiyun.game;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.ChallengeDefinition;
import com.wiyun.game.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lets the player pick friends, neighbors or competitors and send them a
 * challenge with an optional bet.
 */
public class SendChallenge extends ListActivity implements View.OnClickListener, View.OnFocusChangeListener,
		ActivityHost, EventListener {
	private FrameLayout rootLayout;
	private TextView titleText;
	private TextView subtitleText;
	ImageView challengeImage;
	private EditText messageEdit;
	private Button betButton;
	private Button friendsTab;
	private Button neighborsTab;
	private Button leaderboardTab;

	// 1 = friends, 2 = neighbors, 3 = competitors
	private int currentTab;
	private List<User> friends;
	private List<User> neighbors;
	private List<User> competitors;
	/**
	 * Chosen recipients keyed by user id, kept across tab switches, so a user listed in two tabs
	 * shares one checked state and is sent only once.
	 */
	private Map<String, User> selectedUsers;
	/**
	 * Avatars and the challenge icon loaded through ImageLoader.loadBitmap; every bitmap in it is
	 * recycled in onDestroy.
	 */
	Map<String, Bitmap> bitmapCache;

	/**
	 * Intent extras; score and blob are forwarded unchanged to sendChallenge, and leaderboardId
	 * also decides whether the third tab is shown.
	 */
	private String defId;
	private int score;
	private byte[] blob;
	private ChallengeDefinition challenge;
	private String leaderboardId;
	/**
	 * Bet per recipient, 0 until BidPicker returns a value.
	 */
	private int bid;
	/**
	 * Set on the first successful neighbor or competitor page, so reopening that tab does not
	 * fetch again.
	 */
	private boolean invitesLoaded;
	private boolean usersLoaded;

	/**
	 * Id returned by the latest tracked ChallengeApi list or user request; list and matching
	 * responses whose requestId differs are ignored, so a request superseded by a later one is
	 * dropped.
	 */
	private long pendingRequestId;

	/**
	 * Total neighbor count reported by the server; compared with neighbors.size() to decide
	 * whether more pages exist.
	 */
	private int inviteTotal;

	/**
	 * Registered for the image-download broadcast in initFromIntent and unregistered in onDestroy.
	 */
	private BroadcastReceiver imageReceiver = new ImageDownloadedReceiver(this);

	/**
	 * Must run before initViews, which reads leaderboardId; it also creates every collection the
	 * adapter reads, so it must run before any list refresh.
	 */
	private void initFromIntent() {
		WiGame.onActivityCreated();

		Intent intent = getIntent();
		defId = intent.getStringExtra("def_id");
		score = intent.getIntExtra("score", 0);
		blob = intent.getByteArrayExtra("blob");
		leaderboardId = intent.getStringExtra("leaderboard_id");
		competitors = new ArrayList<User>();
		friends = new ArrayList<User>();
		neighbors = new ArrayList<User>();
		selectedUsers = new HashMap<String, User>();
		bitmapCache = new HashMap<String, Bitmap>();
		// Starts on the friends tab, matching friendsTab being selected in initViews.
		currentTab = 1;

		IntentFilter f = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
		registerReceiver(imageReceiver, f);

		EventBus.getInstance().addHandler(this);
		// Marks this activity as the current ActivityHost; onDestroy clears it only if it is still
		// this one.
		WiGame.activityHost = this;
	}

	private void initViews() {
		rootLayout = (FrameLayout) findViewById(android.R.id.content);
		titleText = (TextView) findViewById(R.id.wy_text);
		subtitleText = (TextView) findViewById(R.id.wy_text2);
		challengeImage = (ImageView) findViewById(R.id.wy_image);
		messageEdit = (EditText) findViewById(R.id.wy_edit);
		// The default message is fully selected on focus by onFocusChange, so typing replaces it.
		messageEdit.setText(R.string.wy_label_come_on_to_defeat_me);
		messageEdit.setOnFocusChangeListener(this);
		((Button) findViewById(R.id.wy_button)).setOnClickListener(this);
		((Button) findViewById(R.id.wy_button2)).setOnClickListener(this);
		betButton = (Button) findViewById(R.id.wy_button3);
		betButton.setOnClickListener(this);
		// Shows the initial bet of 0; onActivityResult rewrites the label with the picked value.
		betButton.setText(String.format(getString(R.string.wy_button_bet), 0));

		friendsTab = (Button) findViewById(R.id.wy_tab);
		friendsTab.setOnClickListener(this);
		friendsTab.setSelected(true);
		neighborsTab = (Button) findViewById(R.id.wy_tab2);
		neighborsTab.setOnClickListener(this);
		leaderboardTab = (Button) findViewById(R.id.wy_tab3);
		leaderboardTab.setOnClickListener(this);
		// The competitors tab is hidden when no leaderboard id was passed, since getHighScoreUsers
		// needs it.
		leaderboardTab.setVisibility(TextUtils.isEmpty(leaderboardId) ? View.GONE : View.VISIBLE);
		setListAdapter(new ChallengeListAdapter());
	}

	/**
	 * Recycles each cached bitmap not already recycled, then empties the cache so nothing keeps a
	 * reference to a dead bitmap.
	 */
	private void recycleBitmaps() {
		Bitmap b;
		for (Iterator<Bitmap> i = bitmapCache.values().iterator(); i.hasNext();) {
			b = i.next();
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		}

		bitmapCache.clear();
	}

	/**
	 * Redraws the list after the data or currentTab change; does nothing before initViews sets the
	 * adapter or after onDestroy clears it.
	 */
	final void refreshList() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	/**
	 * Fetches the next page of 25 neighbors starting at the current count, only while the server
	 * reports more and a location is known. Example: inviteTotal 60 with 50 loaded requests offset
	 * 50.
	 */
	private void loadMoreNeighbors() {
		if (inviteTotal > neighbors.size() && WiGame.isLocationAvailable()) {
			int offset = neighbors.size();
			ImageLoader.showLoading(rootLayout);
			pendingRequestId = ChallengeApi.getNeighbors(WiGame.getLatitude(), WiGame.getLongitude(),
					offset, 25);
		}
	}

	@Override
	public void popToRoot() {
		throw new UnsupportedOperationException("this method is not supported");
	}

	@Override
	public void handle(final ApiResponse response) {
		switch (response.requestCode) {
		// Only a response matching the tracked request hides the spinner, and propagation is
		// stopped so later handlers do not see it.
		case 15:
			if (pendingRequestId == response.requestId) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ImageLoader.hideLoading(rootLayout);
					}
				});

				response.propagate = false;
			}
			break;
		// Challenge definition result: on failure the screen closes with the error text; on
		// success the definition is stored before the friends request starts, since later clicks
		// read its bid limits.
		case 49:
			if (response.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SendChallenge.this, (String) response.data, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			} else {
				challenge = (ChallengeDefinition) response.data;
				// Loading indicator from onPostCreate stays up; the friends response below hides
				// it.
				pendingRequestId = ChallengeApi.getFriends(WiGame.getCurrentUserId());

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						titleText.setText(challenge.getName());
						subtitleText.setText(String.format(
								getString(R.string.wy_label_current_score_is_x), WiGame.formatScore(score)));
						challengeImage.setImageBitmap(ImageLoader.loadBitmap(SendChallenge.this, bitmapCache, false,
								"cha_", challenge.getDefinitionId(), challenge.getIconUrl()));
					}
				});
			}
			break;
		// Send result: unlike the list cases it is not matched against pendingRequestId. Failure
		// keeps the screen open so the player can retry; success closes it.
		case 50:
			if (response.failed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ImageLoader.hideLoading(rootLayout);
						Toast.makeText(SendChallenge.this, (String) response.data, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SendChallenge.this, R.string.wy_toast_challenge_is_sent, Toast.LENGTH_SHORT)
								.show();
						finish();
					}
				});
			}
			break;
		// Competitor page: appended to competitors; if the current user is not loaded yet, a user
		// request replaces the tracked id and the spinner stays until it answers.
		case 23:
			if (response.requestId == pendingRequestId) {
				if (response.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SendChallenge.this, (String) response.data, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					usersLoaded = true;
					@SuppressWarnings("unchecked")
					List<User> users = (List<User>) response.data;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							competitors.addAll(users);
							refreshList();
							if (WiGame.isUserLoaded()) {
								ImageLoader.hideLoading(rootLayout);
							} else {
								pendingRequestId = ChallengeApi.getUser(WiGame.getCurrentUserId());
							}
						}
					});
				}
			}

			break;
		// Friends page, handled like the competitor page but appended to friends.
		case 24:
			if (response.requestId == pendingRequestId) {
				if (response.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SendChallenge.this, (String) response.data, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					@SuppressWarnings("unchecked")
					List<User> list = (List<User>) response.data;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							friends.addAll(list);
							refreshList();
							if (WiGame.isUserLoaded()) {
								ImageLoader.hideLoading(rootLayout);
							} else {
								pendingRequestId = ChallengeApi.getUser(WiGame.getCurrentUserId());
							}
						}
					});
				}
			}
			break;
		// Neighbor page; totalCount is saved so the load-more row can show how many remain.
		case 22:
			if (response.requestId == pendingRequestId) {
				if (response.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SendChallenge.this, (String) response.data, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				} else {
					invitesLoaded = true;
					inviteTotal = response.totalCount;
					@SuppressWarnings("unchecked")
					List<User> list = (List<User>) response.data;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							neighbors.addAll(list);
							refreshList();
							if (WiGame.isUserLoaded()) {
								ImageLoader.hideLoading(rootLayout);
							} else {
								pendingRequestId = ChallengeApi.getUser(WiGame.getCurrentUserId());
							}
						}
					});
				}
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void startPage(Class<?> cls, Intent extra) {
		if (extra == null) {
			extra = new Intent();
		}

		extra.setClassName(this, cls.getName());
		startActivity(extra);
	}

	@Override
	public void popOne() {
		throw new UnsupportedOperationException("this method is not supported");
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void startPageForResult(ResultForwarder forwarder, Intent extra, int requestCode) {
		forwarder.getActivity().startActivityForResult(extra, requestCode);
	}

	// Row types: 1 friend, 2 help text, 3 neighbor, 4 competitor, 5 load-more hint
	private int itemType(int position) {
		if (currentTab == 1) {
			return friends.isEmpty() ? 2 : 1;
		} else if (currentTab == 2) {
			return neighbors.isEmpty() ? 2 : position < neighbors.size() ? 3 : 5;
		} else {
			return competitors.isEmpty() ? 2 : 4;
		}
	}

	/**
	 * Returns a User for user rows, a message String for help rows, and null for the neighbor
	 * load-more row, matching the types from itemType.
	 */
	private Object itemAt(int position) {
		if (currentTab == 1) {
			return friends.isEmpty() ? getString(R.string.wy_label_you_have_no_friends) : friends.get(position);
		} else if (currentTab == 2) {
			if (neighbors.isEmpty()) {
				// With no neighbors the message depends on whether a location is known, since
				// without one no neighbor request is ever made.
				return getString(WiGame.isLocationAvailable() ? R.string.wy_label_no_neighbors
						: R.string.wy_label_cannot_locate_myself);
			} else {
				return position < neighbors.size() ? neighbors.get(position) : null;
			}
		} else {
			return competitors.isEmpty() ? getString(R.string.wy_label_no_competitor_found) : competitors.get(position);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 1 is the BidPicker launched from the bet button; a cancelled picker leaves
		// bid unchanged.
		case 1:
			if (resultCode == RESULT_OK) {
				bid = data.getIntExtra("value", 0);
				betButton.setText(String.format(getString(R.string.wy_button_bet), bid));
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Checks run in order: at least one recipient, bid at least the challenge minimum, then
		// enough points for the whole bet. Example: bid 10 with 3 recipients needs 30 points.
		if (id == R.id.wy_button) {
			if (selectedUsers.isEmpty()) {
				Toast.makeText(this, R.string.wy_toast_select_one_friend_at_least, Toast.LENGTH_SHORT).show();
			} else if (bid < challenge.getMinPoint()) {
				Toast.makeText(this, R.string.wy_toast_challenge_require_bid, Toast.LENGTH_SHORT).show();
			} else if (bid > 0 && bid * selectedUsers.size() > WiGame.getCurrentUser().getPoint()) {
				Toast.makeText(this,
						String.format(getString(R.string.wy_toast_point_is_not_enough), bid * selectedUsers.size()),
						Toast.LENGTH_SHORT).show();
			} else {
				// Joins the selected ids with commas, e.g. "a,b,c"; the trailing comma is removed.
				StringBuilder b = new StringBuilder();
				for (Iterator<String> i = selectedUsers.keySet().iterator(); i.hasNext();) {
					b.append(i.next()).append(',');
				}
				if (b.length() > 0) {
					b.deleteCharAt(b.length() - 1);
				}

				ImageLoader.showLoading(rootLayout);
				ChallengeApi.sendChallenge(challenge.getDefinitionId(), messageEdit.getText().toString().trim(),
						b.toString(), score, bid, blob);
			}
		} else if (id == R.id.wy_button2) {
			finish();
		} else if (id == R.id.wy_button3) {
			Intent intent = new Intent(this, BidPicker.class);
			// The picker is bounded by the challenge limits and opens at the current bid.
			intent.putExtra("min", challenge.getMinPoint());
			intent.putExtra("max", challenge.getMaxPoint());
			intent.putExtra("init", bid);
			startActivityForResult(intent, 1);
		} else if (id == R.id.wy_tab || id == R.id.wy_tab2
				|| id == R.id.wy_tab3) {
			// Clicking the already selected tab does nothing, so no duplicate fetch starts.
			if (!v.isSelected()) {
				friendsTab.setSelected(false);
				neighborsTab.setSelected(false);
				leaderboardTab.setSelected(false);

				v.setSelected(true);
				if (id == R.id.wy_tab) {
					currentTab = 1;
					refreshList();
				} else if (id == R.id.wy_tab2) {
					// The first page is requested only once and only with a known location;
					// otherwise the tab shows the help row.
					if (!invitesLoaded && WiGame.isLocationAvailable()) {
						ImageLoader.showLoading(rootLayout);
						pendingRequestId = ChallengeApi.getNeighbors(WiGame.getLatitude(), WiGame.getLongitude(),
								0, 25);
					}

					currentTab = 2;
					refreshList();
				} else {
					if (!usersLoaded) {
						ImageLoader.showLoading(rootLayout);
						pendingRequestId = ChallengeApi.getHighScoreUsers(leaderboardId, score);
					}

					currentTab = 3;
					refreshList();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, or Android throws.
		super.onCreate(savedInstanceState);

		setRequestedOrientation(WiGame.screenOrientation);
		if (WiGame.fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.wy_activity_send_challenge);

		initFromIntent();
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Detaching the adapter first stops any redraw from using bitmaps that recycleBitmaps is
		// about to recycle.
		setListAdapter(null);
		ImageLoader.hideLoading(rootLayout);
		unregisterReceiver(imageReceiver);
		EventBus.getInstance().removeHandler(this);
		recycleBitmaps();

		if (WiGame.activityHost == this) {
			WiGame.activityHost = null;
		}

		WiGame.onActivityDestroyed();

		super.onDestroy();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Selecting all on focus lets typing replace the default message at once.
		if (hasFocus) {
			messageEdit.selectAll();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int type = itemType(position);
		// User rows toggle selection by id and redraw to update the check boxes; the load-more row
		// fetches the next page; help rows do nothing.
		switch (type) {
		case 1:
		case 3:
		case 4:
			User user = (User) itemAt(position);
			if (selectedUsers.containsKey(user.getUserId())) {
				selectedUsers.remove(user.getUserId());
			} else {
				selectedUsers.put(user.getUserId(), user);
			}

			refreshList();
			break;
		case 5:
			loadMoreNeighbors();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The definition request starts here, after onCreate has registered this activity on the
		// bus, so the response cannot be missed.
		super.onPostCreate(savedInstanceState);

		// Download the challenge definition
		ImageLoader.showLoading(rootLayout);
		ChallengeApi.getChallengeDefinition(defId);
	}

	/**
	 * Caches a row's child views; viewType records which row layout the view was inflated from.
	 */
	private final static class ViewHolder {
		int viewType;
		TextView text1;
		TextView text2;
		TextView text3;
		TextView text4;
		CheckBox checkBox;
		ImageView image1;
		ImageView image2;
	}

	private final class ChallengeListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Empty friend or competitor lists still show one help row. The neighbors tab always
			// has one extra row: the help row when empty, otherwise the load-more row after the
			// neighbors.
			int count = 0;
			if (currentTab == 1) {
				count = friends.isEmpty() ? 1 : friends.size();
			} else if (currentTab == 2) {
				count = neighbors.size() + 1;
			} else if (currentTab == 3) {
				count = competitors.isEmpty() ? 1 : competitors.size();
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			// Rows are resolved through itemAt instead, so this returns null.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Any type outside 1 to 5 ends in the exception below.
			int type = itemType(position);
			switch (type) {
			case 1:
				return bindFriendItem(convertView, parent, (User) itemAt(position));
			case 2:
				return bindHelp(convertView, parent, (String) itemAt(position));
			case 3:
				return bindNeighborItem(convertView, parent, (User) itemAt(position));
			case 4:
				return bindScoreItem(convertView, parent, (User) itemAt(position));
			case 5:
				return bindLoadHint(convertView, parent);
			}

			throw new IllegalArgumentException("Unknown cell tag!");
		}

		private View bindFriendItem(View view, ViewGroup parent, User user) {
			// A recycled view from another row type is discarded and a fresh layout inflated,
			// since its holder lacks this row's fields.
			if (view == null || ((ViewHolder) view.getTag()).viewType != 1) {
				LayoutInflater inflater = LayoutInflater.from(SendChallenge.this);
				view = inflater.inflate(R.layout.wy_list_item_checkbox_friend, null);

				ViewHolder vh = new ViewHolder();
				vh.viewType = 1;
				vh.text1 = (TextView) view.findViewById(R.id.wy_text);
				vh.text2 = (TextView) view.findViewById(R.id.wy_text2);
				vh.text3 = (TextView) view.findViewById(R.id.wy_text3);
				vh.checkBox = (CheckBox) view.findViewById(R.id.wy_checkbox);
				vh.image1 = (ImageView) view.findViewById(R.id.wy_image);
				vh.image2 = (ImageView) view.findViewById(R.id.wy_image2);
				view.setTag(vh);
			}

			ViewHolder vh = (ViewHolder) view.getTag();
			vh.text1.setText(user.getUsername());
			// The online marker is shown only for status 1.
			vh.text2.setVisibility(user.getState() == 1 ? View.VISIBLE : View.GONE);
			if (TextUtils.isEmpty(user.getLastAppName())) {
				vh.text3.setVisibility(View.GONE);
			} else {
				vh.text3.setVisibility(View.VISIBLE);
				vh.text3.setText(String.format(getString(R.string.wy_label_last_played_x), user.getLastAppName()));
			}
			vh.checkBox.setChecked(selectedUsers.containsKey(user.getUserId()));
			vh.image1.setImageResource(ImageLoader.getPlatformIcon(user.getPlatform()));
			vh.image2.setImageBitmap(ImageLoader.loadBitmap(SendChallenge.this, bitmapCache, false, "p_",
					user.getUserId(), user.getAvatarUrl()));

			return view;
		}

		private View bindNeighborItem(View view, ViewGroup parent, User user) {
			if (view == null || ((ViewHolder) view.getTag()).viewType != 3) {
				LayoutInflater inflater = LayoutInflater.from(SendChallenge.this);
				view = inflater.inflate(R.layout.wy_list_item_checkbox_neighbor, null);

				ViewHolder vh = new ViewHolder();
				vh.viewType = 3;
				vh.text1 = (TextView) view.findViewById(R.id.wy_text);
				vh.text2 = (TextView) view.findViewById(R.id.wy_text2);
				vh.text3 = (TextView) view.findViewById(R.id.wy_text3);
				vh.text4 = (TextView) view.findViewById(R.id.wy_text4);
				vh.checkBox = (CheckBox) view.findViewById(R.id.wy_checkbox);
				vh.image1 = (ImageView) view.findViewById(R.id.wy_image);
				vh.image2 = (ImageView) view.findViewById(R.id.wy_image2);
				view.setTag(vh);
			}

			ViewHolder vh = (ViewHolder) view.getTag();
			vh.text1.setText(user.getUsername());
			vh.text2.setVisibility(user.getState() == 1 ? View.VISIBLE : View.GONE);
			if (TextUtils.isEmpty(user.getLastAppName())) {
				vh.text3.setVisibility(View.GONE);
			} else {
				vh.text3.setVisibility(View.VISIBLE);
				vh.text3.setText(String.format(getString(R.string.wy_label_last_played_x), user.getLastAppName()));
			}
			// Distance uses the player's last known location against the neighbor's stored
			// position; the wording differs for online and recently seen users.
			if (WiGame.isLocationAvailable()) {
				boolean online = user.getState() == 1;
				double km = ImageLoader.getDistance(
						WiGame.getLatitude(), WiGame.getLongitude(), user.getLatitude(), user.getLongitude());
				vh.text4.setVisibility(View.VISIBLE);
				vh.text4.setText(String.format(getString(online ? R.string.wy_label_now_from_me_x_kilometers
						: R.string.wy_label_recently_from_me_x_kilometers), km));
			} else {
				vh.text4.setVisibility(View.GONE);
			}
			vh.checkBox.setChecked(selectedUsers.containsKey(user.getUserId()));
			vh.image1.setImageResource(ImageLoader.getPlatformIcon(user.getPlatform()));
			vh.image2.setImageBitmap(ImageLoader.loadBitmap(SendChallenge.this, bitmapCache, false, "p_",
					user.getUserId(), user.getAvatarUrl()));

			return view;
		}

		private View bindScoreItem(View view, ViewGroup parent, User user) {
			if (view == null || ((ViewHolder) view.getTag()).viewType != 4) {
				LayoutInflater inflater = LayoutInflater.from(SendChallenge.this);
				view = inflater.inflate(R.layout.wy_list_item_checkbox_score, null);

				ViewHolder vh = new ViewHolder();
				vh.viewType = 4;
				vh.text1 = (TextView) view.findViewById(R.id.wy_text);
				vh.text2 = (TextView) view.findViewById(R.id.wy_text2);
				vh.text3 = (TextView) view.findViewById(R.id.wy_text3);
				vh.image1 = (ImageView) view.findViewById(R.id.wy_image);
				vh.image2 = (ImageView) view.findViewById(R.id.wy_image2);
				vh.checkBox = (CheckBox) view.findViewById(R.id.wy_checkbox);
				view.setTag(vh);
			}

			ViewHolder vh = (ViewHolder) view.getTag();
			vh.text1.setText(user.getUsername());
			// Best score is shown through WiGame.formatScore, as the player's own score is in the
			// header.
			vh.text3.setText(String.format(getString(R.string.wy_label_best_score_is_x),
					WiGame.formatScore(user.getScore())));
			vh.text2.setVisibility(user.getState() == 1 ? View.VISIBLE : View.GONE);
			vh.checkBox.setChecked(selectedUsers.containsKey(user.getUserId()));
			vh.image1.setImageResource(ImageLoader.getPlatformIcon(user.getPlatform()));
			vh.image2.setImageBitmap(ImageLoader.loadBitmap(SendChallenge.this, bitmapCache, false, "p_",
					user.getUserId(), user.getAvatarUrl()));

			return view;
		}

		private View bindHelp(View view, ViewGroup parent, String cap) {
			if (view == null || ((ViewHolder) view.getTag()).viewType != 2) {
				LayoutInflater inflater = LayoutInflater.from(SendChallenge.this);
				view = inflater.inflate(R.layout.wy_list_item_help, null);

				ViewHolder vh = new ViewHolder();
				vh.viewType = 2;
				vh.text1 = (TextView) view.findViewById(R.id.wy_text);
				view.setTag(vh);
			}

			ViewHolder vh = (ViewHolder) view.getTag();
			vh.text1.setText(cap);

			return view;
		}

		private View bindLoadHint(View view, ViewGroup parent) {
			// Neighbor load-more row; its text reflects the remaining count.
			if (view == null || ((ViewHolder) view.getTag()).viewType != 5) {
				LayoutInflater inflater = LayoutInflater.from(SendChallenge.this);
				view = inflater.inflate(R.layout.wy_list_item_load_hint, null);

				ViewHolder vh = new ViewHolder();
				vh.viewType = 5;
				vh.text1 = (TextView) view.findViewById(R.id.wy_text);
				vh.text2 = (TextView) view.findViewById(R.id.wy_text2);
				view.setTag(vh);
			}

			ViewHolder vh = (ViewHolder) view.getTag();
			int totalCount = inviteTotal;
			int currentCount = neighbors.size();
			if (currentCount < totalCount) {
				// Shows at most one page. Example: total 60 with 50 loaded offers 10 more; with 60
				// loaded it says there is nothing more.
				int nextCount = Math.min(totalCount - currentCount, 25);
				vh.text1.setText(String.format(getString(R.string.wy_label_load_next_x_more), nextCount));
			} else {
				vh.text1.setText(R.string.wy_label_no_more_to_load);
			}

			vh.text2.setText(String.format(getString(R.string.wy_label_showing_x_of_y), currentCount, totalCount));
			return view;
		}
	}
}
