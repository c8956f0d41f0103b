/*
 * Sends a one-time install report over HTTP on a background thread. report does nothing when
 * isAlreadyReported finds a prior report or another report is running; inProgress, guarded by the
 * class lock, allows one run at a time. The thread decodes the app key with IdDecoder and sends
 * device, carrier, network and build details. On a status below 300 it sets CJC.sAS so later calls
 * stop early.
 */
package com.wiyun.game.c;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.wiyun.game.CJC;
import com.wiyun.game.WiGame;
import com.wiyun.game.ImageLoader;
import com.wiyun.game.ad.AdLog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class StatsPinger {
	private static boolean inProgress;
	private static int timeoutMillis = 10000;

	public static void report(final Context context, final String appKey) {
		// The check and the setting of inProgress share one lock, so two concurrent callers cannot
		// both start a thread.
		synchronized (StatsPinger.class) {
			if (isAlreadyReported()) return;
			if (inProgress) return;
			inProgress = true;
		}

		new Thread() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				String appId;

				// An app key that does not decode sends nothing, and inProgress is cleared so a
				// later call can retry.
				if (TextUtils.isEmpty(appId = IdDecoder.decodeResourceId(appKey))) {
					synchronized (StatsPinger.class) {
						inProgress = false;
					}
					return;
				}

				DefaultHttpClient httpClient = createHttpClient();
				try {
					StringBuilder buf = new StringBuilder("http://d.stats.example/was/r");
					// The device id goes in unencoded as the first parameter, so every later
					// parameter starts with '&'.
					buf.append('?').append("u").append("=").append(WiGame.getDeviceId());
					appendParam(buf, "a", appId);
					appendParam(buf, "c", AdLog.getCarrier(context));
					appendParam(buf, "n", AdLog.getNetworkType(context));
					appendParam(buf, "o", WiGame.isEmulator() ? "Android Emulator" : "Android");
					appendParam(buf, "v", Build.VERSION.RELEASE);
					appendParam(buf, "b", Build.BRAND);
					appendParam(buf, "m", Build.MODEL);

					HttpUriRequest request = new HttpGet(ImageLoader.resolveUrl(buf.toString()));
					HttpResponse resp = httpClient.execute(request);
					// Any status below 300 counts as delivered; swallowed exceptions leave the
					// flag unset, allowing another attempt.
					if (resp.getStatusLine().getStatusCode() < 300) {
						synchronized (StatsPinger.class) {
							CJC.sAS = true;
						}
					}
				} catch (Exception ex) {
				} finally {
					// Runs on success and on failure, releasing connections and clearing
					// inProgress.
					httpClient.getConnectionManager().shutdown();
					synchronized (StatsPinger.class) {
						inProgress = false;
					}
				}
			}
		}.start();
	}

	/**
	 * Create new HttpClient object
	 * 
	 * @return HttpClient
	 */
	public static DefaultHttpClient createHttpClient() {
		final SchemeRegistry supportedSchemes = new SchemeRegistry();
		final SocketFactory sf = PlainSocketFactory.getSocketFactory();
		supportedSchemes.register(new Scheme("http", sf, 80));

		final HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);

		final ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
		final DefaultHttpClient httpClient = new DefaultHttpClient(ccm, httpParams);
		// The default proxy is applied only when Wi-Fi is not connected, so traffic over Wi-Fi
		// goes direct.
		if (!NetworkMonitor.isConnected() && NetworkMonitor.hasDefaultProxy()) {
			final HttpHost proxy = NetworkMonitor.getDefaultProxy();
			if (proxy != null) {
				httpClient.getParams().setParameter("http.route.default-proxy", proxy);
			}
		}
		return httpClient;
	}

	private static void appendParam(StringBuilder param, String key, int val) {
		param.append("&").append(key).append("=").append(val);
	}

	private static void appendParam(StringBuilder param, String key, String val) throws UnsupportedEncodingException {
		// Null or empty values add nothing; other values are URL-encoded as UTF-8.
		if (val != null && val.length() > 0) {
			param.append("&").append(key).append("=").append(URLEncoder.encode(val, "UTF-8"));
		}
	}

	/**
	 * Also returns true when com.wiyun.analytics.CJC can be loaded at all, and otherwise returns
	 * the sAS field of com.wiyun.ad.CJC if that class is present.
	 */
	private static boolean isAlreadyReported() {
		if (CJC.sAS) return true;
		boolean ret = false;

		try {
			Class clz = Class.forName("com.wiyun.analytics.CJC");
			if (clz != null) return true;
		} catch (Exception e) {
		}

		if (!ret) {
			try {
				Class clz = Class.forName("com.wiyun.ad.CJC");
				Field field = clz.getField("sAS");
				if (field != null) return field.getBoolean(null);
			} catch (Exception e) {
			}
		}

		return ret;
	}
}
