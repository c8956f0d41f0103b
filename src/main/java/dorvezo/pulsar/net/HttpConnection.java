/*
 * Fetches URL contents on background threads and publishes them in two static synchronized maps
 * keyed by a caller-chosen key. Callers poll statusMap for READY, FINISH or FAIL, then read
 * contentMap once FINISH appears. getResponse reads the whole body and decodes it as UTF-8,
 * returning the text "connect error" after any URL or I/O exception. openInternet opens a page in
 * the stock browser activity and falls back to any handler.
 */
package dorvezo.pulsar.net;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class HttpConnection {
	public static final int READY = 0;
	public static final int FINISH = 1;
	public static final int FAIL = 2;
	public static Map<String, Integer> statusMap = Collections.synchronizedMap(new HashMap<String, Integer>());
	public static Map<String, String> contentMap = Collections.synchronizedMap(new HashMap<String, String>());
	
	public static void startGet(final String urlString, final String key) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A key that already finished is not fetched again; a missing, READY or FAIL key
				// starts a new fetch.
				if (statusMap.get(key) == null || statusMap.get(key) != FINISH) {
					statusMap.put(key, READY);
					String content = getResponse(urlString);
					// A body that is exactly the error text is also recorded as a failure.
					if ("connect error".equals(content)){
						statusMap.put(key, FAIL);
					} else {
						// Content is stored before the status turns FINISH, so a poller that sees
						// FINISH finds the content.
						contentMap.put(key, content);
						statusMap.put(key, FINISH);
					}
				}
			}
		}).start();
	}

	public static String getResponse(String urlString) {
		try {
			URL url = new URL(urlString);
			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			// Bytes are kept raw and decoded only at the end, so multi-byte UTF-8 characters are
			// not split; 32 is just the starting capacity.
			ByteArrayBuffer baf = new ByteArrayBuffer(32);
			int current = 0;

			while ((current = bis.read()) != -1) {
				baf.append((char) current);
			}
			return EncodingUtils.getString(baf.toByteArray(), "UTF-8");

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "connect error";
	}

	public static void openInternet(String url, Context context) {
		Intent intent = new Intent("android.intent.action.VIEW",
				Uri.parse(url));
		intent.setClassName("com.android.browser",
				"com.android.browser.BrowserActivity");
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// 没有自带浏览器时交给任一浏览器
			intent.setComponent(null);
			// If no activity handles the URL at all, this second call throws.
			context.startActivity(intent);
		}
	}
}
