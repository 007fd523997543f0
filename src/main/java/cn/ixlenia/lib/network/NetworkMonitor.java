/*
 * Classifies the active connection on each call, using the application singleton so callers need
 * no Context: no connection gives UNAVAILABLE, Wi-Fi gives WIFI, and any other type is graded by
 * its mobile subtype.
 */
package cn.ixlenia.lib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import cn.ixlenia.app.NineGameClientApplication;

/**
 * Reads the current network type from the ConnectivityManager of the application.
 */
public final class NetworkMonitor {

    private NetworkMonitor() {
    }

    public static NetworkInfo getNetworkType() {
        Context context = NineGameClientApplication.getInstance();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        if (active == null || !active.isConnected()) {
            return NetworkInfo.UNAVAILABLE;
        }
        if (active.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkInfo.WIFI;
        }
        // Only the listed old subtypes count as 2G and only LTE as 4G; every other subtype,
        // unknown ones included, falls to NET_3G, so HSPA and an unrecognised subtype both read as
        // 3G.
        switch (active.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkInfo.NET_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkInfo.NET_4G;
            default:
                return NetworkInfo.NET_3G;
        }
    }
}
