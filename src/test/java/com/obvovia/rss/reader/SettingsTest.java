/*
 * Robolectric tests of the settings screens, the theme choice and OPML backup. Most tests start
 * SettingsActivity and click a preference. They then either follow the activity that click starts
 * or, for cleanup and sync, read the fragment that replaces the main screen in settings_container.
 * Values are seeded through prefs() before a screen opens, so summaries can be checked against
 * stored strings. The OPML writer and parser are also tested together without any screen.
 */
package com.obvovia.rss.reader;

import static com.obvovia.rss.reader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.feed.AppSettingsFragment;
import app.feed.BackupSettingsFragment;
import app.feed.CleanupSettingsFragment;
import app.feed.DefaultFeedSettingsFragment;
import app.feed.MainSettingsFragment;
import app.feed.SyncSettingsFragment;
import app.feed.model.FeedSource;
import app.opml.OpmlParser;
import app.opml.OpmlWriter;
import app.opml.Subscription;
import com.obvovia.rss.reader.db.MyContentProvider;
import theme.ThemeHelper;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {


    /**
     * The visible screen is whatever fragment sits in settings_container, and anything there other
     * than a PreferenceFragmentCompat fails the cast.
     */
    private static PreferenceFragmentCompat screen(SettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Clicks the entry and opens the settings screen it starts, as the system would. */
    private static PreferenceFragmentCompat follow(SettingsActivity from, String key) {
        // The click must start an activity, or next is null and the call throws. Components whose
        // class name ends in LookAndFeelActivity are built as SettingsLookAndFeelActivity, all
        // others as SettingsActivity, and the new activity's fragment is returned.
        screen(from).findPreference(key).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends SettingsActivity> type = next.getComponent().getClassName().endsWith("LookAndFeelActivity")
                ? SettingsLookAndFeelActivity.class : SettingsActivity.class;
        return screen(Robolectric.buildActivity(type, next).setup().get());
    }

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void settingsMenuOpensTheMainScreenAndEveryEntryItsScreen() throws Exception {
        // Both stored values come back as summaries: the keywords as written, and cleanup value 2
        // as 2 weeks on the cleanup screen.
        prefs().edit().putString("keywords", "rån, stöld").putString("cleanup", "2").commit();
        MainActivity a = startMain();
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        SettingsActivity main = Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(screen(main) instanceof MainSettingsFragment);
        assertEquals("rån, stöld", screen(main).findPreference("keywords").getSummary().toString());
        // With no theme stored, the summary reads Light.
        assertEquals("Light", screen(main).findPreference("theme").getSummary().toString());

        PreferenceFragmentCompat defaultFeed = follow(main, "default_feed_screen");
        assertTrue(defaultFeed instanceof DefaultFeedSettingsFragment);
        // callChangeListener runs only the listener and does not set the value. The summary and
        // the main title showing the chosen feed therefore come from what that listener does, and
        // its true result means the value was accepted.
        assertTrue(defaultFeed.findPreference("default_feed").callChangeListener("2"));
        assertEquals("Händelser", defaultFeed.findPreference("default_feed").getSummary().toString());
        assertEquals("Händelser", startMain().getTitle().toString());
        assertNotNull(follow(main, "look_and_feel").findPreference("wide_viewport"));
        assertNotNull(follow(main, "privacy").findPreference("privacy_options"));
        assertTrue(follow(main, "backup") instanceof BackupSettingsFragment);
        // Opening this screen also raises the notification-permission dialog checked below.
        PreferenceFragmentCompat app = follow(main, "app");
        assertTrue(app instanceof AppSettingsFragment);
        assertNull(app.findPreference("notifications_new_message_vibrate")); // channels decide from API 26 on
        assertEquals("Notification permission", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        screen(main).findPreference("privacy_policy").performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        // Cleanup and sync do not start an activity. They swap their fragment into the same
        // activity, so they are read with screen after settle, and back returns to the main
        // screen.
        screen(main).findPreference("cleanup_settings").performClick();
        settle();
        Fragment cleanup = screen(main);
        assertTrue(cleanup instanceof CleanupSettingsFragment);
        assertEquals("2 weeks", ((PreferenceFragmentCompat) cleanup).findPreference("cleanup").getSummary().toString());
        main.onBackPressed();
        settle();
        screen(main).findPreference("sync_settings").performClick();
        settle();
        assertTrue(screen(main) instanceof SyncSettingsFragment);
    }

    @Test
    public void syncScreenShowsValuesAndTurnsFrequencyOffWithSync() {
        // Sync value -1 reads as Off and leaves the frequency entry disabled. Changing the value
        // to 1 through the listener enables the entry and updates the summary.
        prefs().edit().putString("sync", "-1").putString("sync_frequency", "30").commit();
        SettingsActivity main = settings();
        screen(main).findPreference("sync_settings").performClick();
        settle();
        PreferenceFragmentCompat sync = screen(main);
        ListPreference mode = sync.findPreference("sync");
        Preference frequency = sync.findPreference("sync_frequency");
        assertEquals("Off", mode.getSummary().toString());
        assertEquals("30 minutes", frequency.getSummary().toString());
        assertFalse(frequency.isEnabled());
        mode.callChangeListener("1");
        assertTrue(frequency.isEnabled());
        assertEquals("On", mode.getSummary().toString());
    }

    @Test
    public void themeIsChosenByValueAndNightAndAChangeRecreates() throws Exception {
        SettingsActivity main = settings();
        // With no theme stored, the default style is Tertiary.
        assertEquals(R.style.Tertiary, ThemeHelper.currentTheme);
        assertTrue(ThemeHelper.isTertiaryTheme());
        ((ListPreference) screen(main).findPreference("theme")).setValue("dark");
        // setValue stores dark, which finishes this activity and restarts it with changeTheme set.
        assertTrue(main.isFinishing());
        Intent again = shadowOf(main).getNextStartedActivity();
        assertTrue(again.getBooleanExtra("changeTheme", false));

        MainActivity dark = startMain();
        assertEquals(R.style.Secondary, ThemeHelper.currentTheme);
        ((Toolbar) dark.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mark_feed_as_read, 0);
        TextView allRead = ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.menu_allread);
        // Index 0 of getCompoundDrawables is the left drawable.
        assertNotNull("the secondary theme's icon", allRead.getCompoundDrawables()[0]);

        // The stored value picks the style and a night configuration picks its Dark variant: dark
        // gives Secondary or SecondaryDark, and light gives Tertiary or TertiaryDark. An unknown
        // value falls back like light. The qualifier stays in effect for the later starts in this
        // test.
        RuntimeEnvironment.setQualifiers("+night");
        startMain();
        assertEquals(R.style.SecondaryDark, ThemeHelper.currentTheme);
        prefs().edit().putString("theme", "light").commit();
        startMain();
        assertEquals(R.style.TertiaryDark, ThemeHelper.currentTheme);
        prefs().edit().putString("theme", "unknown").commit();
        startMain();
        assertEquals(R.style.TertiaryDark, ThemeHelper.currentTheme);
    }

    @Test
    public void backupExportsEveryFeedAndImportsOnlyNewOnes() throws Exception {
        // Storage is reported as mounted so the export can write to the external directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingsActivity main = settings();
        PreferenceFragmentCompat backup = follow(main, "backup");
        Activity screen = backup.getActivity();

        backup.findPreference("export_opml").performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The export file lands in the external storage root and must hold a title attribute for
        // each name listed.
        File file = new File(Environment.getExternalStorageDirectory(), "Polisens RSSFeeds.opml");
        String opml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        for (String name : new String[]{"All news", "Nyheter", "Händelser", "Pressmeddelanden", "Publikationer"}) {
            assertTrue(name, opml.contains("title=\"" + name + "\""));
        }
        // The share intent wraps a send intent in a chooser. Its stream uri is queried for the
        // display name and size, and both must match the written file.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Uri stream = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme()); // a file uri would crash the receiving app
        try (android.database.Cursor c = app().getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file.getName(), c.getString(c.getColumnIndexOrThrow(android.provider.OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), c.getLong(c.getColumnIndexOrThrow(android.provider.OpenableColumns.SIZE)));
        }

        File picked = File.createTempFile("picked", ".opml");
        try (FileWriter writer = new FileWriter(picked)) {
            // The picked file nests two outlines under a grouping one: one has text and a url
            // already stored, the other has only a title and a new url.
            writer.write("<?xml version=\"1.0\"?><opml version=\"1.0\"><body><outline text=\"Polis\">"
                    + "<outline text=\"Nyheter\" xmlUrl=\"https://polisen.se/aktuellt/rss/hela-landet/nyheter-rss---hela-landet/\"/>"
                    + "<outline title=\"Krisinformation\" xmlUrl=\"https://www.krisinformation.se/rss\"/></outline></body></opml>");
        }
        ShadowToast.reset();
        backup.findPreference("import_opml").performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // receiveResult answers the picker with a file uri, as a document picker returns its
        // chosen uri.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Feeds imported", ShadowToast.getTextOfLatestToast());
        try (android.database.Cursor c = app().getContentResolver().query(MyContentProvider.feedsUri, null, null, null, null)) {
            // Six feed rows is the expected total when only the outline with the new url is added.
            assertEquals(6, c.getCount());
        }

        ShadowToast.reset();
        // A cut-off document makes the parse fail, which is reported by toast.
        Files.write(picked.toPath(), "<opml><body><outline".getBytes(StandardCharsets.UTF_8));
        backup.findPreference("import_opml").performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The import failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opmlRoundTripKeepsTitlesAndUrls() throws Exception {
        // The title holds &, < and >, and the url holds &, so the round trip checks that the
        // writer escapes them, the parser restores them, and order is kept.
        FeedSource a = new FeedSource();
        a.setTitle("Nyheter & <mer>");
        a.setUrl("https://polisen.se/a?x=1&y=2");
        FeedSource b = new FeedSource();
        b.setTitle("Händelser");
        b.setUrl("https://polisen.se/b");
        StringWriter out = new StringWriter();
        new OpmlWriter().write(Arrays.asList(a, b), out);
        List<Subscription> back = new OpmlParser().parse(new StringReader(out.toString()));
        assertEquals(2, back.size());
        assertEquals("Nyheter & <mer>", back.get(0).getName());
        assertEquals("https://polisen.se/a?x=1&y=2", back.get(0).getUrl());
        assertEquals("Händelser", back.get(1).getName());
    }
}
