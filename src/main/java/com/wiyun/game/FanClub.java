/*
 * Shows a two-row menu for one app: a share entry and an entry that adds the app to, or removes it
 * from, the favorites. The app id and name come from the launching intent, or from the current
 * app. After creation it shows a progress indicator and requests the app info. The EventBus
 * callbacks then set the favorite flag, and each row's type, label and icon are derived from that
 * flag. Work on views is posted through runOnUiThread.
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
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.ButtonStateListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.GameApp;

public class FanClub extends ListActivity implements ButtonStateListener, EventListener{
	/**
	 * Id returned by the latest ChallengeApi call. It is compared with response.requestId so that
	 * only the reply to this request hides progress or ends the activity.
	 */
	private long requestId;
	private FrameLayout contentView;
	/**
	 * Set by the app-info reply and by add/remove replies. It picks row 1's type and label.
	 */
	private boolean favorite;
	private String appId;
	private String appName;
	
	private void loadAppInfo() {
		Intent i = getIntent();
		appId = i.getStringExtra("app_id");
		appName = i.getStringExtra("app_name");
		// Without an app_id extra, both fields come from the current app, replacing any app_name
		// extra.
		if (TextUtils.isEmpty(appId)) {
			appId = WiGame.getCurrentApp().getAppId();
			appName = WiGame.getCurrentApp().getAppName();
		}
		
		// Paired with the removals in onDestroy.
		EventBus.getInstance().addHandler(this);
		EventBus.getInstance().addFilter(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wy_activity_fan_club);
		
		loadAppInfo();
		
		setupList();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// contentView was set by setupList during onCreate, so it is non-null here.
		ImageLoader.showLoading(contentView);
		requestId = ChallengeApi.getAppInfo(appId);
	}

	@Override
	protected void onDestroy() {
		setListAdapter(null);
		ImageLoader.hideLoading(contentView);
		EventBus.getInstance().removeHandler(this);
		EventBus.getInstance().removeFilter(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	private void setupList() {
		contentView = (FrameLayout) findViewById(android.R.id.content);
		
		setListAdapter(new MenuAdapter());
	}
	
	private void refreshList() {
		ListAdapter a = getListAdapter();
		if (a != null) {
			((BaseAdapter) a).notifyDataSetChanged();
		}
	}
	
	// item types: 1 = add to favorite, 2 = remove from favorite, 3 = share app
	private int getItemType(int position) {
		// Only positions 0 and 1 get a type, and getView throws for -1. Position 0 gives 3
		// (share). Position 1 gives 2 when favorite is true, else 1.
		int type = -1;
		switch (position) {
		case 0:
			type = 3;
			break;
		case 1:
			type = favorite ? 2 : 1;
			break;
		default:
			break;
		}
		return type;
	}
	
	private Object getItemLabel(int position) {
		String l = null;
		switch (position) {
		case 0:
			l = getString(R.string.wy_item_share_app);
			break;
		case 1:
			// The chosen string is a format pattern filled with appName.
			l = String.format(favorite ? getString(R.string.wy_item_remove_app_from_favorite) : getString(R.string.wy_item_add_app_to_favorite), appName);
			break;
		default:
			break;
		}
		return l;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (getItemType(position)) {		
		case 1:
			ImageLoader.showLoading(contentView);
			// Overwriting requestId means an older pending reply no longer hides progress.
			requestId = ChallengeApi.addFavoriteApp(appId, null);
			break;
		case 2:
			ImageLoader.showLoading(contentView);
			requestId = ChallengeApi.removeFavoriteApp(appId);
			break;
		case 3:
			Intent i = new Intent();
			i.putExtra("app_id", appId);
			i.putExtra("app_name", appName);
			// Passes the same extras that loadAppInfo reads.
			WiGame.activityHost.startPage(ShareGame.class, i);
			break;
		default:
			break;
		}
	}

	/**
	 * Only code 33 is used. On failure the data is a message string, shown before the activity
	 * closes. On success the data is a GameApp.
	 */
	public void handle(final ApiResponse response) {
		switch (response.requestCode) {
		case 33: // app info loaded
			if (response.requestId != requestId) {
				break; // another screen's request, maybe of another app
			}
			if (response.failed) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(FanClub.this, (String) response.data, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
				return;
			}
			
			// Written before the refresh is posted, so the rebuilt rows read the new value.
			favorite = ((GameApp) response.data).isFavorite();
			
			runOnUiThread(new Runnable() {
				public void run() {
					refreshList();
					ImageLoader.hideLoading(contentView);
				}
			});
			break;	
		default:
			break;
		}		
	}

	/**
	 * Sees add (37) and remove (38) replies of this app, including ones with another requestId.
	 * Any success updates favorite, but progress and failures are handled only when the requestId
	 * equals requestId.
	 */
	public void filter(final ApiResponse response) {
		if (!TextUtils.equals(appId, response.getExtra("favorite_app_id"))) {
			return; // another app's favorite
		}
		switch (response.requestCode) {
		case 37: // app added to favorite
			if (response.failed) {
				if (response.requestId == requestId) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(FanClub.this, (String) response.data, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
				return;
			}
			
			favorite = true;
			
			if (response.requestId == requestId) {
				runOnUiThread(new Runnable() {
					public void run() {
						refreshList();
						ImageLoader.hideLoading(contentView);
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						refreshList();
					}
				});
			}
			break;
		case 38: // app removed from favorite
			if (response.failed) {
				if (response.requestId == requestId) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(FanClub.this, (String) response.data, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
				return;
			}
			
			favorite = false;
			
			if (response.requestId == requestId) {
				runOnUiThread(new Runnable() {
					public void run() {
						refreshList();
						ImageLoader.hideLoading(contentView);
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						refreshList();
					}
				});
			}
			break;
		default:
			break;
		}		
	}
	
	/**
	 * Fixed two rows with no item objects. The id is the position.
	 */
	private final class MenuAdapter extends BaseAdapter {
		public int getCount() {
			return 2;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View bindItemView(View convertView, ViewGroup parent, int type, String label) {
			View v = null;
			// The row layout's root is used as a TextView, so recycled views are cast the same
			// way.
			if (convertView == null) {
				LayoutInflater vi = LayoutInflater.from(FanClub.this);
				v = vi.inflate(R.layout.wy_list_item_menu_style1, null);
				
			} else {
				v = convertView;
			}
			
			final TextView tv = (TextView) v;
			tv.setText(label);
			
			// Icons are set on every bind, since a recycled view may hold another type's icons.
			// Type 3 also gets a right-side indicator.
			switch (type) {
			case 1:
				tv.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.wy_icon_add_to_favorite), null, null, null);
				break;
			case 2:
				tv.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.wy_icon_remove_from_favorite), null, null, null);
				break;
			case 3:
				tv.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.wy_icon_share_app), null, 
						getResources().getDrawable(R.drawable.wy_icon_disclosure_indicator), null);
				break;
			default:
				break;
			}
			
			return v;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemType(position);
			switch (type) {
			case 1:
			case 2:
			case 3:
				return bindItemView(convertView, parent, type, (String) getItemLabel(position));
			default:
				throw new IllegalArgumentException("unknown tag");
			}
		}
	}
}
