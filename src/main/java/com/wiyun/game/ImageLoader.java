/*
 * UI helpers of the social screens. loadBitmap keeps images in the caller's memory cache and in
 * the cache directory; a missing image is downloaded in the background, after which
 * com.wiyun.game.IMAGE_DOWNLOADED is broadcast so lists redraw. The loading overlay covers a
 * content frame and may be hidden when none shows. Also: distances in kilometres, platform icons,
 * the password digest, e-mail check, lenient int parsing, server-relative URLs, the ad banner swap
 * and the listeners of the "switch account" button.
 */
package com.wiyun.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.wiyun.game.c.StatsPinger;
import com.wiyun.game.util.TextCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageLoader {
	public interface SwitchStateListener {
		void enableSwitch();

		void disableSwitch();
	}

	private static final String LOADING_TAG = "wy_view_loading";
	private static final Set<String> downloading = new HashSet<String>();
	private static final List<SwitchStateListener> switchListeners = new ArrayList<SwitchStateListener>();

	/**
	 * Returns the image of prefix + id from the memory cache (may be null) or the disk cache, or null
	 * while it is downloaded from url. force skips both caches and downloads again.
	 */
	public static Bitmap loadBitmap(Context context, Map<String, Bitmap> cache, boolean force, String prefix, String id, String url) {
		final String key = prefix + id;
		final File file = new File(new File(context.getCacheDir(), "wy_images"), TextCodec.encode(key));
		Bitmap bitmap = null;
		if (cache != null) {
			bitmap = force ? cache.remove(key) : cache.get(key);
		}
		if (force) {
			bitmap = null;
		} else if (bitmap == null && file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null && cache != null) {
				cache.put(key, bitmap);
			}
		}
		if (bitmap == null && !TextUtils.isEmpty(url)) {
			download(context.getApplicationContext(), file, url);
		}
		return bitmap;
	}

	private static void download(final Context context, final File file, final String url) {
		synchronized (downloading) {
			if (!downloading.add(file.getName())) {
				return;
			}
		}
		new Thread() {
			@Override
			public void run() {
				final DefaultHttpClient client = StatsPinger.createHttpClient();
				try {
					final HttpResponse response = client.execute(new HttpGet(resolveUrl(url)));
					if (response.getStatusLine().getStatusCode() < 300) {
						final byte[] bytes = EntityUtils.toByteArray(response.getEntity());
						file.getParentFile().mkdirs();
						final FileOutputStream out = new FileOutputStream(file);
						out.write(bytes);
						out.close();
						context.sendBroadcast(new Intent("com.wiyun.game.IMAGE_DOWNLOADED"));
					}
				} catch (Exception e) {
				} finally {
					client.getConnectionManager().shutdown();
					synchronized (downloading) {
						downloading.remove(file.getName());
					}
				}
			}
		}.start();
	}

	public static void showLoading(FrameLayout frame) {
		if (frame != null && !isLoading(frame)) {
			final View v = LayoutInflater.from(frame.getContext()).inflate(R.layout.wy_view_loading, frame, false);
			v.setTag(LOADING_TAG);
			frame.addView(v);
		}
	}

	public static void hideLoading(FrameLayout frame) {
		final View v = frame == null ? null : frame.findViewWithTag(LOADING_TAG);
		if (v != null) {
			frame.removeView(v);
		}
	}

	public static boolean isLoading(FrameLayout frame) {
		return frame != null && frame.findViewWithTag(LOADING_TAG) != null;
	}

	/**
	 * Great-circle distance in kilometres.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		final double dLat = Math.toRadians(lat2 - lat1);
		final double dLon = Math.toRadians(lon2 - lon1);
		final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static int getPlatformIcon(String platform) {
		if ("android".equals(platform)) {
			return R.drawable.wy_icon_android;
		} else if ("iphone".equals(platform)) {
			return R.drawable.wy_icon_iphone;
		} else if ("ipad".equals(platform)) {
			return R.drawable.wy_icon_ipad;
		} else if ("ophone".equals(platform)) {
			return R.drawable.wy_icon_ophone;
		} else if ("symbian".equals(platform)) {
			return R.drawable.wy_icon_symbian;
		} else if ("windows_mobile".equals(platform)) {
			return R.drawable.wy_icon_windows_mobile;
		}
		return 0;
	}

	/**
	 * MD5 of the password as lower-case hex.
	 */
	public static String digest(String password) {
		try {
			final StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isValidEmail(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Makes a URL the server gave relative to itself absolute, and escapes the characters HttpGet
	 * rejects.
	 */
	public static String resolveUrl(String url) {
		if (url.indexOf("://") == -1) {
			url = WiGame.serverUrl + url;
		}
		return url.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("|", "%7C");
	}

	/**
	 * Shows the loaded ad banner in place of the cloud banner.
	 */
	public static void rewind(View titleBar, View cloudBanner, View adBanner) {
		cloudBanner.setVisibility(View.GONE);
		adBanner.setVisibility(View.VISIBLE);
		final AlphaAnimation anim = new AlphaAnimation(0, 1);
		anim.setDuration(350);
		adBanner.startAnimation(anim);
	}

	public static void addSwitchStateListener(SwitchStateListener l) {
		synchronized (switchListeners) {
			switchListeners.add(l);
		}
	}

	public static void removeSwitchStateListener(SwitchStateListener l) {
		synchronized (switchListeners) {
			switchListeners.remove(l);
		}
	}

	static void fireSwitchState(boolean enabled) {
		synchronized (switchListeners) {
			for (SwitchStateListener l : switchListeners) {
				if (enabled) {
					l.enableSwitch();
				} else {
					l.disableSwitch();
				}
			}
		}
	}
}
