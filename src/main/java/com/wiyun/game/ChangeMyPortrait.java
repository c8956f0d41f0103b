/*
 * Offers three ways to change the player's portrait in a fixed list: take a photo, pick and crop
 * an image, or revert to the default icon. Photo and picker results return through
 * onActivityResult, where the bitmap is compressed to PNG and sent with
 * ChallengeApi.uploadPortrait. The default choice calls ChallengeApi.useDefaultPortrait. Replies
 * with codes 19 and 20 come back through the EventBus to handle, which hides the progress
 * indicator and toasts the outcome; on success it also requests the current user's info again.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.EventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Implements ResultForwarder by returning itself from getActivity; the navigator starts the camera
 * and picker activities through it.
 */
public class ChangeMyPortrait extends ListActivity implements ResultForwarder, EventListener {
	private FrameLayout contentFrame;

	/**
	 * Plain image-capture request; onActivityResult reads the returned bitmap from the "data"
	 * extra.
	 */
	private Intent buildCameraIntent(int width, int height) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		return intent;
	}

	/**
	 * Asks a content picker for any image, cropped to a square (aspect 1:1) of width by height
	 * pixels. The bitmap is returned inline in the result's "data" extra rather than as a file,
	 * and face detection is turned off.
	 */
	private Intent buildCropIntent(int width, int height) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Menu positions 0, 1 and 2 map to actions 1 (camera), 2 (picker) and 3 (default icon); any
	 * other position gives -1, which the adapter rejects.
	 */
	private int getMenuAction(int position) {
		int action;
		switch (position) {
			case 0:
				action = 1;
				break;
			case 1:
				action = 2;
				break;
			case 2:
				action = 3;
				break;
			default:
				action = -1;
				break;
		}
		return action;
	}

	/**
	 * Labels follow the same position order as getMenuAction; unknown positions give null.
	 */
	private Object getMenuLabel(int position) {
		String label;
		switch (position) {
			case 0:
				label = getString(R.string.wy_item_take_from_camera);
				break;
			case 1:
				label = getString(R.string.wy_item_choose_a_picture);
				break;
			case 2:
				label = getString(R.string.wy_item_use_default_icon);
				break;
			default:
				label = null;
				break;
		}
		return label;
	}

	private void registerListener() {
		EventBus.getInstance().addHandler(this);
	}

	private void initViews() {
		contentFrame = (FrameLayout) findViewById(android.R.id.content);
		setListAdapter(new PortraitMenuAdapter());
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void handle(final ApiResponse response) {
		switch (response.requestCode) {
			case 19:
				// portrait uploaded
				if (response.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageLoader.hideLoading(contentFrame);
							Toast.makeText(ChangeMyPortrait.this, (String) response.data, Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					// A successful upload triggers a fresh getUserInfo request for the current
					// user before the toast is shown.
					ChallengeApi.getUser(WiGame.getCurrentUserId());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageLoader.hideLoading(contentFrame);
							Toast.makeText(ChangeMyPortrait.this, R.string.wy_toast_portrait_is_updated, Toast.LENGTH_SHORT).show();
						}
					});
				}
				break;
			case 20:
				// portrait reset to default
				if (response.failed) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageLoader.hideLoading(contentFrame);
							Toast.makeText(ChangeMyPortrait.this, (String) response.data, Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					ChallengeApi.getUser(WiGame.getCurrentUserId());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageLoader.hideLoading(contentFrame);
							Toast.makeText(ChangeMyPortrait.this, R.string.wy_toast_use_default_portrait, Toast.LENGTH_SHORT).show();
						}
					});
				}
				break;
		}
	}

	/**
	 * Returns the bitmap's PNG bytes, or null when the bitmap is null or compression throws. The
	 * buffer starts at four bytes per pixel, e.g. 65536 bytes for 128×128. PNG is lossless, so
	 * quality 100 has no effect.
	 */
	public byte[] compressToPng(Bitmap photo) {
		if (photo != null) {
			int length = photo.getWidth() * photo.getHeight() * 4;
			ByteArrayOutputStream out = new ByteArrayOutputStream(length);
			try {
				photo.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
				return out.toByteArray();
			} catch (IOException e) {
				Log.w("WiYun", "unable to compress bitmap to png data");
			}
		}
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the cropping picker and 2 is the camera; they deliver the bitmap in
		// the "data" extra, or a picker that does not crop gives the picture's uri. It is sent as a
		// 128x128 PNG. Cancelled results, no picture or failed compression send nothing and show no
		// progress. Other request codes go to the superclass.
		switch (requestCode) {
			case 1:
			case 2: {
				if (resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					Bitmap photo = extras != null ? (Bitmap) extras.getParcelable("data") : null;
					if (photo == null && data.getData() != null) {
						try {
							photo = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
						} catch (IOException e) {
							Log.w("WiYun", "unable to read the picked picture");
						}
					}
					byte[] pngData = compressToPng(photo == null ? null : Bitmap.createScaledBitmap(photo, 128, 128, true));
					if (pngData != null) {
						ImageLoader.showLoading(contentFrame);
						ChallengeApi.uploadPortrait(pngData);
					}
				}
				break;
			}
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wy_activity_change_my_portrait);
		registerListener();
		initViews();
	}

	@Override
	protected void onDestroy() {
		setListAdapter(null);
		ImageLoader.hideLoading(contentFrame);
		EventBus.getInstance().removeHandler(this);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (getMenuAction(position)) {
			case 1: {
				// Both image sources ask for 128×128.
				Intent intent = buildCameraIntent(128, 128);
				WiGame.activityHost.startPageForResult(this, intent, 2);
				break;
			}
			case 2: {
				Intent intent = buildCropIntent(128, 128);
				WiGame.activityHost.startPageForResult(this, intent, 1);
				break;
			}
			case 3:
				// The progress indicator stays visible until handle receives the code 20 reply.
				ImageLoader.showLoading(contentFrame);
				ChallengeApi.useDefaultPortrait();
				break;
		}
	}

	private final class PortraitMenuAdapter extends BaseAdapter {
		/**
		 * Every row shares one layout whose root is a TextView, so any convert view can be reused
		 * without checks. Camera and picker rows get a left icon and a right disclosure indicator.
		 * The default-icon row gets only its left icon, because it acts immediately.
		 */
		public View buildMenuItem(View convertView, ViewGroup parent, int action, String label) {
			View view;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(ChangeMyPortrait.this);
				view = inflater.inflate(R.layout.wy_list_item_menu_style1, null);
			} else {
				view = convertView;
			}

			TextView textView = (TextView) view;
			textView.setText(label);
			switch (action) {
				case 1:
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.wy_icon_take_from_camera), null, getResources().getDrawable(R.drawable.wy_icon_disclosure_indicator), null);
					break;
				case 2:
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.wy_icon_choose_a_picture), null, getResources().getDrawable(R.drawable.wy_icon_disclosure_indicator), null);
					break;
				case 3:
					textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.wy_icon_use_default_avatar), null, null, null);
					break;
			}
			return view;
		}

		@Override
		public int getCount() {
			// A fixed three-item menu, matching positions 0–2 in getMenuAction.
			return 3;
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
			int action = getMenuAction(position);
			switch (action) {
				case 1:
				case 2:
				case 3:
					return buildMenuItem(convertView, parent, action, (String) getMenuLabel(position));

				default:
					// Not reached while getCount stays at 3.
					throw new IllegalArgumentException("unknown tag");
			}
		}
	}
}
