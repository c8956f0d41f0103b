/*
 * Tracks whether Wi-Fi is connected through a single process-wide instance. init creates it once,
 * records the current supplicant state and registers a NetworkReceiver on the application context.
 * The receiver then updates connected and calls the Listener. release unregisters and clears the
 * instance, after which init may create a new one.
 */
package com.wiyun.game.c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import org.apache.http.HttpHost;

public class NetworkMonitor {
	public interface Listener {
		void onConnected();

		void onDisconnected();
	}

	Listener listener;
	boolean connected;
	private Context appContext;
	private BroadcastReceiver receiver = new NetworkReceiver(this);
	private static NetworkMonitor instance;

	private NetworkMonitor(Context context, Listener callback) {
		appContext = context.getApplicationContext();
		listener = callback;
		final IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		appContext.registerReceiver(receiver, intentFilter);
		connected = isWifiConnected(context);
	}

	public static void release() {
		if (instance != null) {
			final Context context = instance.appContext;
			context.unregisterReceiver(instance.receiver);
			instance.appContext = null;
			instance.listener = null;
			instance = null;
		}
	}

	public static void init(Context context, Listener callback) {
		// While an instance exists, later calls are ignored, including their callback.
		if (instance == null) instance = new NetworkMonitor(context, callback);
	}

	private boolean isWifiConnected(Context context) {
		boolean ret = false;
		final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			final WifiInfo wi = wm.getConnectionInfo();
			// Counts as connected only when the supplicant has completed association.
			ret = wi != null && wi.getSupplicantState() == SupplicantState.COMPLETED;
		}
		return ret;
	}

	public static boolean isConnected() {
		// Returns false before init and after release.
		return instance == null ? false : instance.connected;
	}

	/**
	 * Proxy host and port come from the system default in android.net.Proxy.
	 */
	public static boolean hasDefaultProxy() {
		return !TextUtils.isEmpty(android.net.Proxy.getDefaultHost());
	}

	public static HttpHost getDefaultProxy() {
		return new HttpHost(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort());
	}
}
