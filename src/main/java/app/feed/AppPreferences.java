/*
 * Static helpers read and write the app's settings in SharedPreferences. Each method takes an
 * optional SharedPreferences and falls back to the context's default preferences when it is null,
 * so callers can pass a cached instance or just a Context. Writers use apply(), which updates the
 * in-memory values at once and saves to disk in the background, so a read straight after a write
 * already sees the new value. Some keys are literal strings and some come from string resources,
 * and a few defaults come from boolean or array resources. Options stored as strings are parsed to
 * numbers on read, and getCleanupDate stores a date the first time it is read.
 */
package app.feed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvovia.rss.reader.R;
import com.obvovia.rss.reader.RssReaderApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The class is abstract and has only static methods, so it is always used through the class name
 * and never instantiated.
 */
public abstract class AppPreferences {

    public static boolean isAppVisible(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Defaults to false, so the app counts as not visible until setAppVisible(true) has been
        // called.
        return sp.getBoolean("app_visible", false);
    }

    public static void setAppVisible(SharedPreferences sp, Context context, boolean b) {
        // Making the app visible first cancels the notification with id 1 through the application
        // object. In that case the context must be an Activity, or the cast throws
        // ClassCastException; when b is false any Context works.
        if (b) {
            ((RssReaderApplication) ((Activity) context).getApplication()).cancelNotification(context, 1);
        }

        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("app_visible", b);
        editor.apply();
    }

    public static boolean isExactAlarmDialogPending(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Defaults to true, so the dialog counts as pending until
        // setExactAlarmDialogPending(false) is stored.
        return sp.getBoolean("firstTimeExactAlarmDisabledDialog", true);
    }

    /**
     * Stores b under the pending key: pass false to mark the dialog as shown, true to make it
     * pending again.
     */
    public static void setExactAlarmDialogPending(SharedPreferences sp, Context context, boolean b) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("firstTimeExactAlarmDisabledDialog", b);
        editor.apply();
    }

    public static boolean isExternalBrowser(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sp.getBoolean("external_browser_checkbox", false);
    }

    public static boolean isFirstTime(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Defaults to true until setFirstTime(false) stores the flag, so a fresh install reports a
        // first start.
        return sp.getBoolean("firstTime", true);
    }

    public static boolean isShowNextFeedWhenMarkedAllRead(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // When nothing is stored, the default comes from a boolean resource rather than a literal,
        // so it can differ by resource configuration.
        return sp.getBoolean("show_next_feed_when_marked_all_read", context.getResources().getBoolean(R.bool.prefShowNextFeedWhenMarkedAllReadDefault));
    }

    public static boolean isHardwareAccelerated(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Defaults to true when nothing is stored.
        return sp.getBoolean("hardware_accelerated", true);
    }

    public static boolean isNewItemsNotificationEnabled(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Reads the key named by the pref_animations_key string resource and defaults to true.
        return sp.getBoolean(context.getString(R.string.pref_animations_key), true);
    }

    public static boolean isSoundEnabled(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Reads the key named by the pref_compactview_key string resource and defaults to false.
        return sp.getBoolean(context.getString(R.string.pref_compactview_key), false);
    }

    public static boolean isVibrateEnabled(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Reads the key named by the pref_denselayout_key string resource and defaults to false.
        return sp.getBoolean(context.getString(R.string.pref_denselayout_key), false);
    }

    public static boolean isPremiumPurchased(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Shares the literal key with setPremiumPurchased and defaults to false until a true value
        // is stored.
        return sp.getBoolean("iab_purchased_premium", false);
    }

    public static boolean isPrivacyOptionsEnabled(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Reads the key named by the pref_notification_key string resource and defaults to true.
        // MainSettingsFragment uses this value to decide whether the update entry stays on screen.
        return sp.getBoolean(context.getString(R.string.pref_notification_key), true);
    }

    public static void setPremiumPurchased(SharedPreferences sp, Context context, boolean b) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("iab_purchased_premium", b);
        editor.apply();
    }

    public static boolean isRefresh(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sp.getBoolean("refresh", false);
    }

    public static boolean isShowRead(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Like the next-feed option, the default comes from a boolean resource. setShowRead writes
        // the same literal key.
        return sp.getBoolean("show_read", context.getResources().getBoolean(R.bool.prefShowReadDefault));
    }

    public static boolean isLightEnabled(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Reads the key named by the pref_sound_key string resource and defaults to false.
        return sp.getBoolean(context.getString(R.string.pref_sound_key), false);
    }

    public static boolean isStartWithLeftDrawerOpen(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sp.getBoolean("start_with_left_drawer_open", false);
    }

    public static boolean isSwipeAction(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sp.getBoolean("pref_swipe_action", false);
    }

    public static boolean isShowUnreadCountChecked(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // setShowUnreadCount writes the same resource-named key, and the default here is true.
        return sp.getBoolean(context.getString(R.string.pref_show_unread_count_key), true);
    }

    public static boolean isAdsAllowed(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Reads the key named by the pref_cleanup_enabled_key string resource and defaults to
        // false. setAdsAllowed writes that same key, so the two stay paired.
        return sp.getBoolean(context.getString(R.string.pref_cleanup_enabled_key), false);
    }

    public static void setConsentStatus(SharedPreferences sp, Context context, int i) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = sp.edit();
        // The value is stored with putInt under the key named by prefsSyncInterval, so it must be
        // read back with getInt. A getString read of that key would throw ClassCastException.
        editor.putInt(context.getString(R.string.prefsSyncInterval), i);
        editor.apply();
    }

    public static void setFirstTime(SharedPreferences sp, Context context, boolean b) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("firstTime", b);
        editor.apply();
    }

    public static void setRefresh(SharedPreferences sp, Context context, boolean b) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("refresh", b);
        editor.apply();
    }

    public static void setShowRead(SharedPreferences sp, Context context, boolean b) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("show_read", b);
        editor.apply();
    }

    public static void setShowUnreadCount(SharedPreferences sp, Context context, boolean b) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(context.getString(R.string.pref_show_unread_count_key), b);
        editor.apply();
    }

    public static void setAdsAllowed(SharedPreferences sp, Context context, boolean b) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(context.getString(R.string.pref_cleanup_enabled_key), b);
        editor.apply();
    }

    public static void setCleanupDate(SharedPreferences sp, Context context, Long l) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = sp.edit();
        // The Long is unboxed for putLong, so passing null throws NullPointerException.
        editor.putLong("cleanup_date", l);
        editor.apply();
    }

    public static Date getCleanupDate(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // 0 marks that no date is stored. An explicitly stored 0 is treated the same way and gets
        // replaced.
        long l = sp.getLong("cleanup_date", 0);

        // no date stored yet: start counting from now
        if (l == 0) {
            l = System.currentTimeMillis();
            // Storing the value means later calls return this same first-read time rather than a
            // new current time.
            setCleanupDate(sp, context, l);
        }
        return new Date(l);
    }

    public static int getCleanupMode(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The value is stored as a string, which is how the cleanup screen's bindSummary reads it.
        // The default "1" parses to 1, and a non-numeric stored string makes parseInt throw
        // NumberFormatException.
        String optionString = sp.getString("cleanup", "1");
        return Integer.parseInt(optionString);
    }

    public static int getDefaultFeed(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The default "2" parses to 2. DefaultFeedSettingsFragment also copies any newly chosen
        // value into start_with_feed.
        String optionString = sp.getString("default_feed", "2");

        return Integer.parseInt(optionString);
    }

    /**
     * Splits the comma-separated keywords string into trimmed entries, e.g. " 3 , 5,7 "
     * gives ["3", "5", "7"]. A missing value gives an empty mutable list. Otherwise the list comes
     * from Arrays.asList and is fixed-size, so callers cannot add or remove entries. An empty
     * stored string yields one empty entry.
     */
    public static List getKeywordList(SharedPreferences sp, Context context) {
        String keywords = getKeywords(sp, context);
        List list;
        try {
            if (keywords == null) {
                return new ArrayList();
            }
            keywords = keywords.trim();
            list = Arrays.asList(keywords.split("\\s*,\\s*"));
        } catch (Exception e) {
            // On an unexpected failure the caller still gets an empty list, and this list is
            // mutable, unlike the fixed-size one from Arrays.asList.
            list = new ArrayList();
        }
        return list;
    }

    public static String getKeywords(SharedPreferences sp, Context context) {
        String keywords = null;
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Returns null when nothing is stored, since keywords is still null here.
        keywords = sp.getString(context.getString(R.string.prefsSelectedFeeds), keywords);
        return keywords;
    }

    public static Long getStartWithFeed(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }

        String optionString = sp.getString("start_with_feed", "0");
        // The value is stored as a string, so "0" by default. It is parsed and autoboxed to Long,
        // and a non-numeric value throws NumberFormatException.
        return Long.parseLong(optionString);
    }

    public static void setStartWithFeed(SharedPreferences sp, Context context, long feedId) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = sp.edit();
        // The id is written as a string to match the getString read in getStartWithFeed. Writing
        // it with putLong would make that read throw ClassCastException.
        editor.putString("start_with_feed", String.valueOf(feedId));
        editor.apply();
    }

    public static Set getStatesList(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // When the key is missing, the default set holds every entry of the communicationState
        // array resource. A set that comes from storage should be copied before it is changed.
        Set set = sp.getStringSet("states_list",
                new HashSet<>(Arrays.asList(context.getResources()
                        .getStringArray(R.array.communicationState))));

        return set;
    }

    public static int getSyncAtStart(SharedPreferences sp, Context context) {
        int i = 1;
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // The default 1 is turned into the string "1" so that a missing value parses the same way
        // as a stored one.
        String optionString = sp.getString("sync_at_start", String.valueOf(i));
        return Integer.parseInt(optionString);
    }

    public static int getSyncFrequency(SharedPreferences sp, Context context) {
        int i = 60;
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // The default 60 is stored as a string too; parseInt turns "60" back into 60.
        String optionString = sp.getString("sync_frequency", String.valueOf(i));
        return Integer.parseInt(optionString);
    }

    public static int getSyncMode(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // The default "1" parses to 1, and a non-numeric stored value throws
        // NumberFormatException.
        String optionString = sp.getString("sync", "1");
        return Integer.parseInt(optionString);
    }

    public static String getTheme(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Reads and writes go through the key named by prefsLocale, and the fallback is the
        // default_locale string resource. setTheme writes the same key.
        return sp.getString(context.getString(R.string.prefsLocale), context.getString(R.string.default_locale));
    }

    public static void setTheme(SharedPreferences sp, Context context, String theme) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(context.getString(R.string.prefsLocale), theme);
        editor.apply();
    }

    public static int getVersionCode(SharedPreferences sp, Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Returns -1 when no version code has been stored yet.
        int versionCode = sp.getInt("version_code", -1);
        return versionCode;
    }

    public static void setVersionCode(SharedPreferences sp, Context context, int versionCode) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("version_code", versionCode);
        editor.apply();
    }
}
