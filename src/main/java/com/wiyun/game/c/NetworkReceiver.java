/*
 * Receives Wi-Fi network state broadcasts for a NetworkMonitor and stores the new connected flag
 * on it. Its listener is notified only when the flag changes, so repeated broadcasts of the same
 * state produce no callbacks.
 */
package com.wiyun.game.c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

class NetworkReceiver extends BroadcastReceiver {
	final NetworkMonitor monitor;

	NetworkReceiver(NetworkMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		// A broadcast without network info counts as disconnected.
		final boolean connected = networkInfo != null && networkInfo.isConnected();

		if (monitor.connected != connected) {
			monitor.connected = connected;

			if (connected) {
				if (monitor.listener != null) monitor.listener.onConnected();
			} else {
				if (monitor.listener != null) monitor.listener.onDisconnected();
			}
		}
	}
}
