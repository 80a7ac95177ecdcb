/*
 * Drives one cold start of MainActivity under Robolectric and checks what the first launch is
 * expected to set up: the theme, the drawer rows, the article list fragment with its toolbar menu,
 * the consent and ad preferences, and the first RssSyncService start with its scheduled alarm. The
 * consent and preference checks depend on callbacks posted to the main looper, so they poll
 * through idleUntil before asserting.
 */
package com.obvovia.rss.reader;

import static com.obvovia.rss.reader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.feed.AppPreferences;
import com.obvovia.rss.reader.service.RssSyncService;
import theme.ThemeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Fails the test with an exception if the row has no TextView under that id, which points
     * straight at a changed row layout.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsSeededFeedsAndStartsEverything() throws Exception {
        // Exact alarms must be allowed before the activity starts, or no sync alarm is scheduled
        // and the last assertion finds none; SyncTest's last test covers the denied path.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Runs before buildActivity so the launch sees a freshly reset FeedHost rather than
        // entries another test added.
        standIns();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.style.Tertiary, ThemeHelper.currentTheme);

        ListView drawer = a.findViewById(android.R.id.list);
        // The drawer adapter fills asynchronously, and waiting for more than the header row keeps
        // the count check from running on a nearly empty adapter.
        idleUntil(() -> drawer.getAdapter().getCount() > 1);
        assertEquals(7, drawer.getAdapter().getCount()); // header, all, starred, four feeds
        String[] names = {"All news", "Starred", "Händelser", "Nyheter", "Pressmeddelanden", "Publikationer"};
        for (int i = 0; i < names.length; i++) {
            // Position is offset by one to skip the header, so names[2], "Händelser", is read from
            // adapter position 3.
            View row = drawer.getAdapter().getView(i + 1, null, drawer);
            assertEquals(names[i], text(row, R.id.feed_name));
            // Only the per-feed rows (i >= 2) must show a "Last update" line; the All news and
            // Starred rows must not.
            assertEquals(i >= 2, text(row, R.id.last_update).startsWith("Last update"));
        }

        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ArticleListFragment);
        assertEquals("Händelser", a.getTitle().toString()); // the default feed
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        for (int id : new int[]{R.id.action_search, R.id.action_show_all, R.id.mark_feed_as_read, R.id.action_refresh, R.id.action_settings}) {
            assertNotNull(menu.findItem(id));
        }

        // The consent status and the ad interval are written by posted callbacks, so the
        // assertions below only hold after this wait.
        idleUntil(() -> AppPreferences.isAdsAllowed(null, a) && prefs().getInt("interstitialAdInterval", -1) == 3);
        assertTrue("consent obtained, ads allowed", AppPreferences.isAdsAllowed(null, a));
        // 3 matches OBTAINED in app.consent.ConsentInformation's status values.
        assertEquals(3, prefs().getInt("consent_status", 0));
        assertEquals(3, prefs().getInt("interstitialAdInterval", -1));
        assertFalse(AppPreferences.isPremiumPurchased(null, a));
        // The key must be present even though premium reads false, so an absent entry fails here.
        assertTrue(prefs().contains("iab_purchased_premium"));
        // getNextStartedService takes the head of the started-service queue, so this checks that
        // RssSyncService was the first service started during launch.
        assertEquals(RssSyncService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(a.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }
}
