/*
 * Reads the active network from ConnectivityManager and decides by its type, consulting
 * isSecondGeneration only for mobile links; a missing service, network or connection gives false.
 */
package com.bradedex.player.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Tells a connection fast enough for bulk voice downloads (WiFi, Ethernet, 3G or better) from a
 * slow or missing one.
 */
public class NetworkChecker {

    public static boolean isFastNetworkConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, no network is treated as fast.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Other types, such as Bluetooth or VPN links, fall to default and count as slow.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile is fast unless its subtype is a 2G family; LTE, for example, is not
                // listed below, so this returns true.
                return !isSecondGeneration(info.getSubtype());
            default:
                return false;
        }
    }

    // The 2G families; every later mobile generation counts as fast.
    private static boolean isSecondGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
            // An unidentified subtype is grouped with 2G, so an unknown mobile link is treated as
            // slow.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return true;
            default:
                return false;
        }
    }
}
