package app.network;

import android.util.Log;

/**
 * Debug log of the network helpers; NetworkUtil writes the reason of each failed attempt here
 * before it retries.
 */
public class NetLog {
    private static final String TAG = "NetworkUtil";

    public static void debug(String message) {
        // Log.d rejects a null message, and getLocalizedMessage() may give one.
        Log.d(TAG, String.valueOf(message));
    }
}
