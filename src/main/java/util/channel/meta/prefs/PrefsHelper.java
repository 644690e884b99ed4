package util.channel.meta.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads single values from the app's default SharedPreferences, the same store AppPreferences
 * uses, for callers that hold a Context.
 */
public class PrefsHelper {
    public static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
