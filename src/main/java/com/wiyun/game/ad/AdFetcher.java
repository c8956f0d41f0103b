/*
 * Builds one banner ad for an ad view. The ad JSON comes from one of three sources: the built-in
 * test JSON, the last cached ad JSON when the view's orientation has changed, or an HTTP GET to
 * the ad server. loadAd checks that JSON, copies it into an AdData, then loads the icon or large
 * image, first from a file cache and then over HTTP. The static orientationByView map and the
 * shared "wiyun_last_ad_json" cache file carry state between calls. Every call makes its own HTTP
 * client and shuts its connection manager down in finally. recordClick sends a one-off tracking
 * GET for a shown ad.
 */
package com.wiyun.game.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.wiyun.game.WiGame;
import com.wiyun.game.c.NetworkMonitor;
import com.wiyun.game.util.TextCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Has only static members. The orientation map is a plain HashMap with no locking, so concurrent
 * loadAd calls share it unguarded.
 */
class AdFetcher {
    /**
     * Used as both the connect timeout and the socket read timeout for every client made by
     * createHttpClient.
     */
    private static int requestTimeoutMs = 10000;
    /**
     * Maps an ad view's resId to the screen orientation seen on that view's last loadAd call.
     */
    private static final Map<String, Integer> orientationByView = new HashMap<String, Integer>();

    /**
     * Returns -1 when this resId has not been seen before, which loadAd treats as the first load.
     */
    private static int getCachedOrientation(AdView adView) {
        final Integer i = orientationByView.get(adView.getResId());
        if (i == null) {
            return -1;
        }
        return i;
    }

    /**
     * Returns null whenever the JSON is missing or fails checks, or when neither an icon URL nor
     * an image URL gives a usable ad. Network and parse failures are caught, logged and also end
     * in null. An icon download failure is only logged, and the ad is still returned without an
     * icon.
     */
    static AdData loadAd(Context context, AdView adView) {
        String json = null;
        // Only test type 2 supplies JSON. For any other type json stays null, so the code falls
        // through to a normal server request.
        if (adView.isTestMode()) {
            switch (adView.getTestAdType()) {
                case 2: // 横幅广告
                    json = "{\"p\":\"1111111111\",\"q\":\"5555555555\",\"ra\":\"23423423424\",\"t\":\"当前为测试模式, 点击该条广告将打开百度首页\",\"tc\":\"#ff000000\",\"bc\":\"#debb1de3\",\"c\":\"http://www.baidu.com\",\"m\":\"text/html\",\"a\":\"2\",\"i\":\"http://mm.admob.com/static/android/tiles/8.png\",\"z\":\"http://www.baidu.com\"}";
                    break;

                default:
                    AdLog.log("We only support banner ad in WiGame client");
                    break;
            }
        }

        // This check only logs a hint and does not stop the call. Without the permission, the
        // later request fails and the ad comes back null.
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_DENIED) {
            AdLog.log("Cannot request an ad without Internet permissions!  Open manifest.xml and just before the final </manifest> tag add:  <uses-permission android:name=\"android.permission.INTERNET\" />");
        }
        DefaultHttpClient client = createHttpClient();
        AdData data = null;
        try {
            // Every ad view shares this single file, so it holds whatever ad JSON was fetched most
            // recently by any view.
            final File adCacheFile = new File(context.getCacheDir(), "wiyun_last_ad_json");
            final int cachedOrientation = getCachedOrientation(adView);
            final int orientation = context.getResources().getConfiguration().orientation;
            // On the first load the orientation is only recorded. When it later differs, the last
            // cached JSON replaces a network fetch. A portrait-to-landscape turn therefore shows
            // the stored ad again instead of requesting a new one, and it overrides any test JSON.
            if (cachedOrientation == -1) {
                orientationByView.put(adView.getResId(), orientation);
            } else if (cachedOrientation != orientation) {
                if (adCacheFile.exists()) {
                    final byte[] cached = readCachedFile(adCacheFile);
                    if (cached != null) {
                        final String s = decodeUtf8(cached);
                        if (!TextUtils.isEmpty(s)) {
                            json = s;
                        }
                    }
                }
                orientationByView.put(adView.getResId(), orientation);
            }

            // A network request is made only when no test or cached JSON was found, or when the
            // cached file was empty.
            if (TextUtils.isEmpty(json)) {
                final StringBuilder url = new StringBuilder();
                url.append("http://ad-server.example/adv/d/");
                // The current time in milliseconds goes first after '?', so each request URL
                // differs. Every later parameter is appended with '&'.
                url.append('?').append("t").append("=").append(System.currentTimeMillis());
                appendEncodedParam(url, "r", adView.getResId());
                appendEncodedParam(url, "s", "1.0.0");
                final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                appendIntParam(url, "h", metrics.heightPixels);
                appendIntParam(url, "w", metrics.widthPixels);
                appendEncodedParam(url, "o", WiGame.isEmulator() ? "Android Emulator" : "Android");
                appendEncodedParam(url, "v", Build.VERSION.RELEASE);
                appendEncodedParam(url, "b", Build.BRAND);
                appendEncodedParam(url, "m", Build.MODEL);
                appendEncodedParam(url, "u", WiGame.getDeviceId());
                appendEncodedParam(url, "n", AdLog.getNetworkType(context));
                appendIntParam(url, "f", 0);
                appendEncodedParam(url, "l", Locale.getDefault().getLanguage());
                appendEncodedParam(url, "c", AdLog.getCarrier(context));
                appendEncodedParam(url, "mm", adView.getAcceptType());
                // The slot is sent only when it is non-empty. appendEncodedParam also drops any
                // other null or empty string value.
                if (!TextUtils.isEmpty(adView.getSlot())) {
                    appendEncodedParam(url, "k", adView.getSlot());
                }
                final HttpGet httpGet = new HttpGet(url.toString());
                httpGet.setHeader("User-Agent", AdLog.getUserAgent());

                final HttpResponse response = client.execute(httpGet);
                int statusCode = response.getStatusLine().getStatusCode();

                // Any status below 300 counts as success. readEntityToString returns "" on a read
                // error, and the empty check below then rejects it.
                if (statusCode < 300) {
                    json = readEntityToString(response.getEntity());
                } else {
                    Log.w("WiYun", "Failed to get ad, statusCode: " + statusCode);
                }

                // An empty string is also written to the cache file here, but the reader below
                // ignores empty cached content.
                if (json != null) {
                    cacheString(adCacheFile, json);
                }
            }

            if (TextUtils.isEmpty(json)) {
                Log.w("WiYun", "Failed to get ad");
                return null;
            }

            // optString and optInt return "" and 0 for absent keys, so missing fields fail the
            // checks below rather than throwing.
            final JSONObject jo = new SafeJsonObject(new JSONTokener(json));
            final String p = jo.optString("p");
            final String q = jo.optString("q");
            final int a = jo.optInt("a");
            final String m = jo.optString("m");
            final String z = jo.optString("z");
            final String ra = jo.optString("ra");
            final String c = jo.optString("c");
            // Only layout 2 is accepted, so the test JSON with "a":"2" passes. optInt converts the
            // string "2" to the number 2.
            if (TextUtils.isEmpty(p) || TextUtils.isEmpty(q) || TextUtils.isEmpty(z) || TextUtils  // 必填字段检查
                    .isEmpty(ra) || TextUtils.isEmpty(c) || a != 2
                    || "application/x-search".equals(m)) {  // 不支持搜索广告
                return null;
            }
            if ("application/x-map".equals(m) && !c.startsWith("addr://") && !c.startsWith("http://")
                    && !c.startsWith("loc://")) {
                return null;
            }

            data = new AdData();

            data.adKey = p;
            data.adSource = q;
            data.adLayout = a;
            data.iconUrl = jo.optString("i");
            data.text = jo.optString("t");
            data.subText = jo.optString("st");
            data.subHeading = jo.optString("sh");
            data.trackingUrl = z;
            data.target = c;
            data.imageUrl = jo.optString("b");
            data.adHeight = jo.optInt("h");
            data.adWidth = jo.optInt("w");
            data.serial = ra;
            data.contentType = m;
            // Colors are "#AARRGGBB" strings. For "#ff000000", the text after '#' parses as the
            // long 0xff000000, or 4278190080. The int cast gives -16777216, which is opaque black
            // as an ARGB int.
            String bc = jo.optString("bc");
            if (!TextUtils.isEmpty(bc)) {
                data.backgroundColor = (int) Long.parseLong(bc.substring(1), 16);
            }
            bc = jo.optString("tc");
            if (!TextUtils.isEmpty(bc)) {
                data.textColor = (int) Long.parseLong(bc.substring(1), 16);
            }
            // A missing or smaller text size is raised to 13. For example, an absent "ts" gives
            // max(0, 13.0) = 13.0.
            data.textSize = Math.max(jo.optInt("ts"), 13.0F);
            data.resId = adView.getResId();

            // Test ads take their icon from the app's own "icon" drawable if one exists and skip
            // all image downloads.
            if (adView.isTestMode()) {
                final Resources res = context.getResources();
                final int id = res.getIdentifier("icon", "drawable", context.getPackageName());
                if (id != 0) {
                    data.icon = BitmapFactory.decodeResource(res, id);
                }
                return data;
            }

            // An icon URL takes precedence over an image URL. Only when the icon URL is empty is
            // the large image path tried.
            if (!TextUtils.isEmpty(data.iconUrl)) {
                // 图片按地址缓存到本地
                try {
                    // The cache file name is derived from the icon URL by applying
                    // TextCodec.encode twice, so each URL has its own file in the cache directory.
                    final File adImageCacheFile = new File(context.getCacheDir(),
                            TextCodec.encode(TextCodec.encode(data.iconUrl)));
                    byte[] bytes = readCachedFile(adImageCacheFile);
                    if (bytes != null) {
                        data.icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    // Also reached when the cached bytes do not decode to a bitmap. Bytes are
                    // written to the cache only after they decode, so undecodable downloads are
                    // never stored.
                    if (data.icon == null) {
                        final HttpGet httpGet = new HttpGet(escapeUrl(data.iconUrl));
                        final HttpResponse response = client.execute(httpGet);
                        int statusCode = response.getStatusLine().getStatusCode();
                        if (statusCode < 300) {
                            bytes = readResponseBytes(response);
                            data.icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            if (data.icon != null) {
                                cacheBytes(adImageCacheFile, bytes);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Catching here means a failed icon still leaves data non-null, and the
                    // text-only ad is returned below.
                    Log.w("WiYun", "Failed to get ad");
                }
            } else if (!TextUtils.isEmpty(data.imageUrl)) {
                final File adImageCacheFile = new File(context.getCacheDir(),
                        TextCodec.encode(TextCodec.encode(data.imageUrl)));
                byte[] bytes = readCachedFile(adImageCacheFile);
                if (bytes != null) {
                    data.image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
                if (data.image == null) {
                    final HttpGet httpGet = new HttpGet(escapeUrl(data.imageUrl));
                    final HttpResponse response = client.execute(httpGet);
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode < 300) {
                        bytes = readResponseBytes(response);
                        data.image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (data.image != null) {
                            cacheBytes(adImageCacheFile, bytes);
                        }
                    }
                }
                // A large-image ad drops its icon, icon URL and text, so the view has only the
                // image to show.
                if (data.image != null) {
                    data.icon = null;
                    data.iconUrl = null;  // 大图版优先
                    data.text = null;
                    return data;
                }
                // Setting data to null before returning makes the finally block log the failure.
                data = null;
                return null;
            } else {
                data = null;
                return null;
            }

            return data;
        } catch (Throwable e) {
            data = null;
            Log.w("WiYun", "Failed to get ad");
        } finally {
            client.getConnectionManager().shutdown();
            if (data == null) {
                Log.w("WiYun", "Failed to get ad");
            }
        }

        return null;
    }

    /**
     * Percent-encodes only space, brackets and the pipe character. The rest of the URL is passed
     * through unchanged.
     */
    private static String escapeUrl(String url) {
        return url.replace(" ", "%20")
                .replace("[", "%5B")
                .replace("]", "%5D")
                .replace("|", "%7C");
    }

    /**
     * Returns "" instead of throwing if the content cannot be read.
     */
    private static String readEntityToString(HttpEntity entity) {
        String result = "";
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] bytes = new byte[2048];
            int len = 0;
            final InputStream instream = entity.getContent();
            // The first pass writes zero bytes. After that, each read's count is written on the
            // next pass, until read returns -1.
            while (len != -1) {
                buffer.write(bytes, 0, len);
                len = instream.read(bytes);
            }
            result = decodeUtf8(buffer.toByteArray());
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * A null array gives "".
     */
    private static String decodeUtf8(byte[] data) {
        return data == null ? "" : decodeUtf8Range(data, 0, data.length);
    }

    /**
     * The third String argument is a byte count, not an end index. That matches here only because
     * the sole caller passes start 0 and the full length.
     */
    private static String decodeUtf8Range(byte[] data, int start, int end) {
        String result = "";
        try {
            result = data == null ? "" : new String(data, start, end, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    /**
     * Always appends with '&', so a URL must already contain '?' before this is called.
     */
    private static void appendIntParam(StringBuilder url, String key, int value) {
        url.append("&").append(key).append("=").append(value);
    }

    /**
     * Null or empty values are left out completely, with no empty "key=" pair added.
     */
    private static void appendEncodedParam(StringBuilder url, String key, String value)
            throws UnsupportedEncodingException {
        if (value != null && value.length() > 0) {
            url.append("&").append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
        }
    }

    /**
     * Only the "http" scheme is registered, on port 80, so an https URL given to this client
     * cannot be executed.
     */
    private static DefaultHttpClient createHttpClient() {
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        org.apache.http.conn.scheme.SocketFactory sf = PlainSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("http", sf, 80));

        final HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(httpParams, false);
        // Both the connect timeout and the read timeout use requestTimeoutMs, which is 10000 ms
        // unless changed.
        HttpConnectionParams.setConnectionTimeout(httpParams, requestTimeoutMs);
        HttpConnectionParams.setSoTimeout(httpParams, requestTimeoutMs);

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(ccm, httpParams);

        // The default proxy is set only when NetworkMonitor reports not connected and also reports
        // that a default proxy exists.
        if (!NetworkMonitor.isConnected() && NetworkMonitor.hasDefaultProxy()) {
            HttpHost proxy = NetworkMonitor.getDefaultProxy();

            if (proxy != null) {
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }
        return client;
    }

    /**
     * Does nothing when there is no ad or no tracking URL. The response is not read, and any
     * failure is only logged.
     */
    static void recordClick(Context context, AdData data) {
        if (data == null || TextUtils.isEmpty(data.trackingUrl)) {
            return;
        }

        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_DENIED) {
            AdLog.log("Cannot request an ad without Internet permissions!  Open manifest.xml and just before the final </manifest> tag add:  <uses-permission android:name=\"android.permission.INTERNET\" />");
        }

        final DefaultHttpClient client = createHttpClient();
        try {
            final StringBuilder url = new StringBuilder(data.trackingUrl);
            // The query is started with '?' after the tracking URL, and resId is appended without
            // URL encoding.
            url.append('?').append("r").append("=").append(data.resId);
            appendEncodedParam(url, "p", data.adKey);
            appendEncodedParam(url, "q", data.adSource);
            appendEncodedParam(url, "ra", data.serial);
            final HttpGet httpGet = new HttpGet(url.toString());

            client.execute(httpGet);
        } catch (Exception e) {
            Log.w("WiYun", "Failed to record ad click", e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Returns false only if UTF-8 is unsupported. A failed write is reported by cacheBytes, whose
     * result is discarded here.
     */
    private static boolean cacheString(File file, String data) {
        try {
            cacheBytes(file, data.getBytes("utf-8"));
            return true;
        } catch (UnsupportedEncodingException e) {
        }
        return false;
    }

    /**
     * Creates missing parent directories, then overwrites the whole file. Returns false on any
     * IOException after logging the path.
     */
    private static boolean cacheBytes(File file, byte[] data) {
        FileOutputStream fos = null;
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();

            return true;
        } catch (IOException ignored) {
            Log.w("WiYun", "Failed to cache ad to file: " + file.getAbsolutePath());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        return false;
    }

    /**
     * Returns null when the file does not exist or cannot be opened. On success the stream was
     * already closed by readStream, so the finally block closes it only on the error path.
     */
    private static byte[] readCachedFile(File file) {
        boolean error = true;
        FileInputStream fis = null;
        try {
            if (file.exists()) {
                fis = new FileInputStream(file);
                final byte[] data = readStream(fis);
                error = false;
                return data;
            }
        } catch (FileNotFoundException ignored) {
        } finally {
            if (error && fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Any failure during reading is swallowed and gives null. The stream is always closed here,
     * and the caller must not use it afterward.
     */
    private static byte[] readStream(InputStream in) {
        byte[] data = null;
        try {
            if (in != null) {
                final byte[] buffer = new byte[1024];
                int l = 0;
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Same loop as readEntityToString: it writes the previous read's byte count before
                // reading again, and the first pass writes nothing.
                while (l != -1) {
                    baos.write(buffer, 0, l);
                    l = in.read(buffer);
                }
                data = baos.toByteArray();
                baos.flush();
                baos.close();
            }
        } catch (Throwable ignored) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return data;
    }

    /**
     * Returns null when the entity has no content stream or a read fails. The stream is closed in
     * every case.
     */
    private static byte[] readResponseBytes(HttpResponse response) throws IOException {
        final byte[] buffer = new byte[1024];
        final HttpEntity entity = response.getEntity();
        final InputStream is = entity.getContent();
        try {
            if (is == null) {
                return null;
            }
            int l = 0;
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (l != -1) {
                baos.write(buffer, 0, l);
                l = is.read(buffer);
            }
            return baos.toByteArray();
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }

        return null;
    }
}
