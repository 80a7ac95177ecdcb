package app.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the look-and-feel switch that opens articles as their web pages instead of the rendered
 * feed text. A null SharedPreferences falls back to the default ones of context.
 */
public abstract class DeviceUtils {

    public static boolean isWideViewportEnabled(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sp.getBoolean("wide_viewport", false);
    }
}
