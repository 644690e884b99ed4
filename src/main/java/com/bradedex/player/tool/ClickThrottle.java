package com.bradedex.player.tool;

import android.os.SystemClock;

/**
 * Guards list clicks against a double tap opening the same screen twice.
 */
public class ClickThrottle {
    private static final long MIN_INTERVAL_MS = 500;

    // Starts one interval in the past so the very first click always passes.
    private static long lastClickTime = -MIN_INTERVAL_MS;

    /** True, and remembered, when at least MIN_INTERVAL_MS has passed since the last accepted click. */
    public static synchronized boolean canClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL_MS) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
