/*
 * Logging and device facts for the ad and stats requests: the network type and carrier name sent
 * as query parameters, and the user agent of the ad request.
 */
package com.wiyun.game.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public class AdLog {
    static void log(String msg) {
        Log.d("WiYun", msg);
    }

    static void error(String msg) {
        Log.e("WiYun", msg);
    }

    public static String getNetworkType(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? null : info.getTypeName();
    }

    public static String getCarrier(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    static String getUserAgent() {
        return System.getProperty("http.agent");
    }
}
