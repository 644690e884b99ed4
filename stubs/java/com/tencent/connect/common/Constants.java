/*
 * Stand-in for com.tencent.connect.common.Constants of the QQ open SDK, which no Maven registry
 * serves: the login option keys the app passes to Tencent.login.
 */
package com.tencent.connect.common;

public final class Constants {

    public static final String KEY_SCOPE = "scope";
    public static final String KEY_QRCODE = "qrcode";
    public static final String KEY_RESTORE_LANDSCAPE = "restore_landscape";

    private Constants() {
    }
}
