/*
 * Shared helpers for the Robolectric tests: they start StandInServer and reset FeedHost, launch
 * MainActivity, run RssSyncService's work on the test thread, and read or seed item rows through
 * MyContentProvider. Asynchronous work is waited for by polling the main looper with idleUntil,
 * and settle is a fixed-length wait built on it. standIns must run before anything fetches feeds;
 * startMain calls it itself.
 */
package com.obvovia.rss.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.service.RssSyncService;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.FeedHost;
import standin.StandInServer;

/** Starts the app as a user does, with the stand-ins of stubs/ behind the code's fixed hosts. */
final class TestSupport {
    /**
     * Matches the pub_date text that insertItem writes; SimpleDateFormat is not thread-safe, and
     * here it is only used from insertItem on the test thread.
     */
    static final SimpleDateFormat MILLIS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Runs the main looper, letting loaders and other background work finish, until done. */
    static void idleUntil(BooleanSupplier done) {
        // At most 250 rounds of idle plus a 20 ms sleep, about 5 s; it then returns without
        // failing even if done is still false, leaving the caller's assertions to catch that.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives real background threads time to post their results before the
                // next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs anything posted after done turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void settle() {
        // A one-element array lets the lambda count calls; done first holds on its 11th call, so
        // settle idles ten rounds (about 200 ms) plus the final idle.
        int[] rounds = {0};
        idleUntil(() -> ++rounds[0] > 10);
    }

    static void standIns() throws Exception {
        StandInServer.start();
        FeedHost.INSTANCE.reset();
    }

    /** Starts the app on the all list, unless the test chose the default feed. */
    static MainActivity startMain() throws Exception {
        standIns();
        // Writes back the current default_feed, or "0" when unset, so a test that set the key
        // before calling keeps its choice.
        prefs().edit().putString("default_feed", prefs().getString("default_feed", "0")).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs a sync request as RssSyncService's worker thread does. */
    static void runSync(Intent intent) throws Exception {
        RssSyncService service = Robolectric.buildService(RssSyncService.class, intent).create().get();
        // onHandleIntent is not public, so it is reached by reflection and runs synchronously on
        // the test thread; settle then lets the main-thread follow-ups run.
        Method handle = RssSyncService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        settle();
    }

    /**
     * Inserts one item row through the provider without any sync. guid and link are built from the
     * title, so two items with the same title share a guid. Returns the new row id parsed from the
     * last segment of the returned URI.
     */
    static long insertItem(long feedId, String state, String title, Date published, boolean read, boolean starred) {
        ContentValues values = new ContentValues();
        values.put("feed_id", feedId);
        values.put("feed_name", "Nyheter");
        values.put("state", state);
        values.put("guid", title);
        values.put("pub_date", MILLIS.format(published));
        values.put("title", title);
        values.put("description", "About " + title);
        values.put("link", "https://polisen.se/" + title);
        values.put("read", read ? 1 : 0);
        values.put("starred", starred ? 1 : 0);
        Uri uri = app().getContentResolver().insert(MyContentProvider.itemsUri, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    static Date daysAgo(double days) {
        // Fractional days work: daysAgo(0.01) is 864,000 ms back, and the long cast drops any
        // sub-millisecond remainder.
        return new Date(System.currentTimeMillis() - (long) (days * 86400000L));
    }

    static int count(String selection, String... args) {
        try (Cursor c = app().getContentResolver().query(MyContentProvider.itemsUri, null, selection, args, null)) {
            // A null selection counts every item row; try-with-resources closes the cursor.
            return c.getCount();
        }
    }

    static RecyclerView laidOut(RecyclerView list) {
        // Forces an exact 480 by 4000 pixel measure and layout so the RecyclerView binds as many
        // rows as fit that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }
}
