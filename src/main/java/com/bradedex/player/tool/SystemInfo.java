package com.bradedex.player.tool;

import android.os.Build;

/**
 * Device details for the feedback report.
 */
public class SystemInfo {
    /** Maker and product name, e.g. "Google sdk_gphone64", next to the model in the report. */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.PRODUCT;
    }
}
