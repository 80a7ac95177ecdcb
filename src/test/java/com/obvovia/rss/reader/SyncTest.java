/*
 * Exercises feed sync end to end: pull-to-refresh through RssSyncService into the article list;
 * FeedSyncer called directly for per-county fetching, duplicates, the date cut-off, keyword
 * notifications and cleanup; FeedParser on inline XML; and the exact-alarm scheduling and
 * permission prompt. Every test begins with standIns() from setUp, so FeedHost holds its reset
 * feeds and the expected counts follow from those plus what a test adds. Robolectric gives each
 * test a fresh application, so preferences and the item table start empty. Counts are rows of
 * MyContentProvider.itemsUri read through TestSupport.count.
 */
package com.obvovia.rss.reader;

import static com.obvovia.rss.reader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.alarm.ExactAlarmHelper;
import app.feed.AppPreferences;
import app.feed.model.FeedSource;
import app.feed.parse.FeedParser;
import app.sync.FeedSyncer;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.service.RssSyncService;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FeedHost;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Before
    public void setUp() throws Exception {
        standIns();
    }

    /**
     * Writes the chosen counties as the states_list string set; order is lost and repeated names
     * collapse into one entry.
     */
    private static void counties(String... names) {
        prefs().edit().putStringSet("states_list", new HashSet<>(Arrays.asList(names))).commit();
    }

    /**
     * Runs syncFeeds on the test thread, so its rows are in the database when it returns. A null
     * feedId syncs every feed, while "1" touches only feed 1 (see the date test). ignoreDate true
     * stores items even when they are not newer than the feed's latest_pubdate.
     */
    private static FeedSyncer sync(String feedId, boolean ignoreDate) {
        FeedSyncer syncer = new FeedSyncer();
        syncer.syncFeeds(app(), feedId, ignoreDate);
        return syncer;
    }

    @Test
    public void pullToRefreshFillsTheListFromTheFeedHost() throws Exception {
        MainActivity a = startMain();
        // Drops the sync start from launch, so the next started service is the one onRefresh
        // requests.
        shadowOf(app()).clearStartedServices();
        ArticleListFragment articles = (ArticleListFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        SwipeRefreshLayout spinner = a.findViewById(R.id.refreshlayout);
        // Calls the swipe handler directly, and the spinner must already be on before the sync is
        // run by hand.
        articles.onRefresh();
        assertTrue(spinner.isRefreshing());

        Intent request = shadowOf(app()).getNextStartedService();
        assertEquals(RssSyncService.class.getName(), request.getComponent().getClassName());
        // Robolectric only records the service start, so runSync performs the work before the list
        // is polled.
        runSync(request);
        RecyclerView list = a.findViewById(R.id.my_recycler_view);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);

        assertFalse(spinner.isRefreshing());
        assertFalse(AppPreferences.isRefresh(null, a));
        assertEquals("New articles loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(6, count(null));
        assertEquals(8, list.getAdapter().getItemCount()); // 6 articles, an ad slot, the footer
        // Feed 1 must carry a latest_pubdate after the sync; the next sync compares against it to
        // skip older items.
        try (android.database.Cursor feed = a.getContentResolver().query(Uri.withAppendedPath(MyContentProvider.feedsUri, "1"), null, null, null, null)) {
            feed.moveToFirst();
            assertNotNull(feed.getString(feed.getColumnIndexOrThrow("latest_pubdate")));
        }
    }

    @Test
    public void eachCountyOnceAndASecondSyncAddsNothing() {
        counties("Hela landet", "Stockholms län", "Gotlands län");
        // Reuses guid n-1001 under the Gotland path, so the two-row check below shows that a
        // repeated guid in another county is stored again and not dropped as a duplicate.
        FeedHost.INSTANCE.add("/aktuellt/rss/gotlands-lan/nyheter-rss---gotlands-lan/", "n-1001", "Samma nyhet på Gotland", "Samma guid, annat län", new java.util.Date());
        assertTrue(sync(null, false).hasNewItems);
        // 6 national, 2 Stockholm, 1 Gotland; Publikationer only once
        assertEquals(9, count(null));
        assertEquals(2, count("guid = ?", "n-1001"));
        assertEquals(1, count("feed_id = 4 and state = ?", "Hela landet"));
        // Both a plain rerun and one with ignoreDate must report nothing new, so items fetched
        // again past the date cut-off are still rejected as already stored.
        assertFalse(sync(null, false).hasNewItems);
        assertFalse(sync(null, true).hasNewItems);
        assertEquals(9, count(null));
    }

    @Test
    public void aFailedFetchSkipsOnlyThatCounty() {
        // Per the test's premise the Blekinge län fetch fails; Stockholm's two rows and the single
        // national row must still be stored.
        counties("Blekinge län", "Stockholms län");
        sync(null, false);
        assertEquals(0, count("state = ?", "Blekinge län"));
        assertEquals(2, count("state = ?", "Stockholms län"));
        assertEquals(1, count("state = ?", "Hela landet"));
    }

    @Test
    public void itemsNotAfterTheFeedsLatestDateAreSkippedUnlessIgnored() {
        ContentValues latest = new ContentValues();
        // A latest_pubdate far beyond every seeded item makes all of feed 1's items count as not
        // newer, so nothing is inserted without ignoreDate.
        latest.put("latest_pubdate", "2099-01-01 00:00:00");
        app().getContentResolver().update(Uri.withAppendedPath(MyContentProvider.feedsUri, "1"), latest, null, null);
        assertFalse(sync("1", false).hasNewItems);
        assertEquals(0, count(null));
        sync("1", true);
        // With ignoreDate the cut-off is skipped and both of feed 1's items are stored.
        assertEquals(2, count("feed_id = 1"));
    }

    @Test
    public void anEnclosureWithoutATypeIsSkippedAndTheFeedStillParses() throws Exception {
        FeedSource source = new FeedSource();
        source.setTitle("Nyheter");
        FeedParser parser = new FeedParser(source, "https://polisen.se/rss");
        // parseFeed is private, so it is reached by reflection and fed an in-memory stream, with
        // its boolean argument passed as false.
        java.lang.reflect.Method parse = FeedParser.class.getDeclaredMethod("parseFeed", java.io.InputStream.class, boolean.class);
        parse.setAccessible(true);
        // Item a's enclosure has no type and item b's is typed image/jpeg; both items must parse,
        // and only b gets an image URL.
        parse.invoke(parser, new java.io.ByteArrayInputStream(("<rss><channel><item><guid>a</guid><enclosure url=\"https://polisen.se/a.mp3\"/></item>"
                + "<item><guid>b</guid><enclosure url=\"https://polisen.se/b.jpg\" type=\"image/jpeg\"/></item></channel></rss>").getBytes("UTF-8")), false);
        assertEquals(2, parser.getItems().size());
        assertNull(parser.getItems().get(0).getImageUrl());
        assertEquals("https://polisen.se/b.jpg", parser.getItems().get(1).getImageUrl());
    }

    @Test
    public void hiddenAppIsNotifiedOfNewItemsMatchingKeywords() {
        // Two comma-separated keywords; the seeded feeds yield two matching items, hence "New
        // articles (2)" in notification 1.
        prefs().edit().putString("keywords", "bedrägerier, trafikolycka").commit();
        sync(null, false);
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("New articles (2)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        manager.cancelAll();
        // With app_visible true, a new matching item must post no notification at id 1.
        prefs().edit().putBoolean("app_visible", true).commit();
        FeedHost.INSTANCE.add("/aktuellt/rss/hela-landet/handelser-rss---hela-landet/", "h-2099", "Trafikolycka, väg 40", "Ny", new java.util.Date());
        sync(null, false);
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void cleanupDeletesItemsOlderThanTheSettingOnceADay() {
        // With cleanup "1" and the last cleanup two days back, this sync must delete the
        // ten-day-old item and keep the three-day-old one.
        prefs().edit().putString("cleanup", "1").putLong("cleanup_date", daysAgo(2).getTime()).commit();
        insertItem(1, "Hela landet", "old", daysAgo(10), true, false);
        insertItem(1, "Hela landet", "recent", daysAgo(3), true, false);
        sync(null, false);
        assertEquals(0, count("title = 'old'"));
        assertEquals(1, count("title = 'recent'"));
        // cleanup_date must move to about now: 0.01 day is 864,000 ms, so it has to be later than
        // roughly 14 minutes ago.
        assertTrue(prefs().getLong("cleanup_date", 0) > daysAgo(0.01).getTime());

        insertItem(1, "Hela landet", "old again", daysAgo(10), true, false);
        // Same-day rerun: cleanup_date was just reset, so the old item inserted after the cleanup
        // survives this sync.
        sync(null, false);
        assertEquals(1, count("title = 'old again'"));
    }

    @Test
    public void theAlarmStartsTheSyncWhichSchedulesTheNextOne() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        // Schedules directly, without launching the activity, so exactly one alarm exists to fire.
        ExactAlarmHelper.scheduleSync(app());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // Firing delivers the alarm's PendingIntent, and settle lets the resulting service start
        // be recorded.
        shadowOf(alarms).fireAlarm(alarm);
        settle();

        Intent request = shadowOf(app()).getNextStartedService();
        assertEquals(RssSyncService.class.getName(), request.getComponent().getClassName());
        runSync(request);
        assertEquals(6, count(null));
        // After the sync exactly one alarm is pending again, so the run re-arms the next sync
        // without adding a second.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void withoutExactAlarmsTheStartPromptsOnceAndTheDialogOpensTheSystemPage() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity a = startMain();
        // With exact alarms denied, launch must schedule nothing and show the permission prompt
        // instead.
        assertNull(shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        android.app.AlertDialog prompt = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Automatic sync needs permission to schedule exact alarms.", shadowOf(prompt).getMessage().toString());
        prompt.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button closes only the dialog, not the activity.
        assertFalse(a.isFinishing());
        startMain();
        // A second launch must not create a new dialog, so the latest one is still the first
        // prompt.
        assertSame("shown once", prompt, ShadowAlertDialog.getLatestDialog());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // The sync_settings entry in settings brings up the same prompt, whose positive button
        // must open the system page.
        main.findPreference("sync_settings").performClick();
        settle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Automatic sync needs permission to schedule exact alarms.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, page.getAction());
        // The data is "package:" plus the app's package name, which opens the exact-alarm page for
        // this app.
        assertEquals("package:com.obvovia.rss.reader", page.getDataString());
    }
}
