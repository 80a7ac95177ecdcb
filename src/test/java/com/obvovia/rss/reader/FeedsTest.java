/*
 * Robolectric tests of the feed screens. They drive the real views and check results against the
 * content provider's tables. Each test acts on a view or dialog, then calls settle or hands
 * idleUntil the condition it will assert, so background loads and writes have finished first.
 * FeedSearcher's private parseResults is reached by reflection, so its JSON cleanup is tested
 * without a search screen.
 */
package com.obvovia.rss.reader;

import static com.obvovia.rss.reader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ads.FeedSearcher;
import app.feed2.Feed;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.service.RssSyncService;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    /**
     * Builds a fresh row view for the position, with no convert view, and returns the text of its
     * child with that id. The child must exist and be a TextView, or this throws.
     */
    private static String cell(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Assumes the latest dialog is an AlertDialog with a positive button. settle follows so the
     * confirmed action runs before the caller asserts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * findViewsWithText matches any view whose text contains Save, ignoring case, and the first
     * match in view-tree order is clicked. With no match, get(0) throws.
     */
    private static void save(android.app.Activity activity) {
        java.util.ArrayList<View> buttons = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(buttons, "Save", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        settle();
    }

    @Test
    public void feedMenuMarksAllReadOrUnreadAndDeletesAfterConfirming() throws Exception {
        // Feed 1 gets two items and feed 2 gets one, so the all row at position 1 starts at three
        // unread.
        insertItem(1, "Hela landet", "one", daysAgo(1), false, false);
        insertItem(1, "Hela landet", "two", daysAgo(2), false, false);
        insertItem(2, "Hela landet", "other feed", daysAgo(1), false, false);
        MainActivity a = startMain();
        ListView drawer = a.findViewById(android.R.id.list);
        // Cells are read only once the drawer holds all seven rows.
        idleUntil(() -> drawer.getAdapter().getCount() == 7);
        assertEquals("3", cell(drawer, 1, R.id.count_unread));

        // Position 4 with id 1 is feed 1's row, and the bottom sheet it opens acts on that feed
        // only.
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, 4, 1); // Nyheter
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.mark_all_as_read).performClick();
        // Marking feed 1 read leaves only feed 2's item unread, so the total drops from 3 to 1.
        idleUntil(() -> "1".equals(cell(drawer, 1, R.id.count_unread)));
        assertEquals(0, count("feed_id = 1 and read = 0"));
        assertEquals("1", cell(drawer, 1, R.id.count_unread));

        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, 4, 1);
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.mark_all_as_unread).performClick();
        // Marking unread restores feed 1's two items, and feed 2's item never changed, giving 3
        // again.
        idleUntil(() -> count("read = 0") == 3);
        assertEquals(3, count("read = 0"));

        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, 1, 0); // the all row
        // The all row, with id 0, has no single feed behind it, so its sheet hides the edit entry.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.edit).getVisibility());
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, 4, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditFeedActivity.class.getName(), edit.getComponent().getClassName());
        // getLongExtra defaults to 0, so a missing _id fails this check instead of passing.
        assertEquals(1, edit.getLongExtra("_id", 0));

        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, 4, 1);
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.delete).performClick();
        confirm();
        idleUntil(() -> count("feed_id = 1") == 0);
        assertEquals(0, count("feed_id = 1"));
        // With no selection the count covers every item, and only feed 2's one item is left after
        // feed 1 is deleted.
        assertEquals(1, count(null));
    }

    @Test
    public void addingAFeedSavesItAndSyncsItAtOnceAndEditingUpdatesIt() throws Exception {
        standIns();
        EditFeedActivity add = open(EditFeedActivity.class, new Intent(app(), EditFeedActivity.class));
        assertEquals("Add feed", add.getTitle().toString());
        type(add, R.id.nameField, "Krisinformation");
        save(add);
        // With only the name filled in, saving shows a toast and keeps the editor open.
        assertEquals("Fill in both fields", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        type(add, R.id.urlField, "https://www.krisinformation.se/rss");
        save(add);
        assertTrue(add.isFinishing());
        long id;
        try (Cursor c = app().getContentResolver().query(MyContentProvider.feedsUri, null, "name = 'Krisinformation'", null, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        // Adding a feed starts RssSyncService for the new feed. The id travels as a String extra,
        // not a long, hence the comparison with String.valueOf(id). Taking the intent here removes
        // it from the queue.
        Intent sync = shadowOf(app()).getNextStartedService();
        assertEquals(RssSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(String.valueOf(id), sync.getStringExtra("_id"));
        // This feed goes straight through the provider, not the editor, so the assertNull at the
        // end covers this insert as well as the edit.
        android.content.ContentValues feed = new android.content.ContentValues();
        feed.put("name", "Brå");
        feed.put("url", "https://bra.se/rss");
        try (Cursor c = app().getContentResolver().query(app().getContentResolver().insert(MyContentProvider.feedsUri, feed), null, null, null, null)) {
            assertTrue(c.moveToFirst()); // the returned uri is the new feed's row
            assertEquals("Brå", c.getString(c.getColumnIndexOrThrow("name")));
        }

        // The name extra must not reach the field. With an _id the editor is in edit mode and
        // fills the field from the row stored under that id.
        EditFeedActivity edit = open(EditFeedActivity.class, new Intent(app(), EditFeedActivity.class).putExtra("_id", id).putExtra("name", "ignored"));
        assertEquals("Edit feed", edit.getTitle().toString());
        assertEquals("Krisinformation", ((EditText) edit.findViewById(R.id.nameField)).getText().toString());
        type(edit, R.id.nameField, "Kris");
        save(edit);
        try (Cursor c = app().getContentResolver().query(Uri.withAppendedPath(MyContentProvider.feedsUri, String.valueOf(id)), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Kris", c.getString(c.getColumnIndexOrThrow("name")));
        }
        // The add's sync intent was already taken above, so any intent here would come from the
        // direct insert or the edit.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void findFeedsListsResultsOpensThemAndOffersManualAdd() throws Exception {
        MainActivity a = startMain();
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_find_feed, 0);
        // settle lets the menu's fragment transaction run. FeedSearchFragment sits in the
        // framework fragment manager, not the support one, so it is looked up through
        // getFragmentManager.
        settle();
        assertEquals("Find feeds", a.getTitle().toString());
        FeedSearchFragment search = (FeedSearchFragment) a.getFragmentManager().findFragmentById(R.id.content_frame);
        View screen = search.getView();
        ListView results = screen.findViewById(R.id.list);

        ((EditText) screen.findViewById(R.id.queryField)).setText("polisen nyheter");
        // The search runs as the AsyncTask held in searchTask, so the list stays empty until
        // idleUntil sees rows.
        screen.findViewById(R.id.searchButton).performClick();
        idleUntil(() -> results.getAdapter().getCount() > 0);
        assertEquals(2, results.getAdapter().getCount());
        assertEquals("Polisen - Nyheter", cell(results, 0, R.id.list_item_title));
        assertEquals("Nyheter från polisen i hela landet", cell(results, 0, R.id.list_item_subtitle));
        assertEquals(View.GONE, screen.findViewById(R.id.addManualButton).getVisibility());

        // Clicking the second result passes its name and url to EditFeedActivity as String extras.
        results.performItemClick(null, 1, 1);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditFeedActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Polisen Stockholm - Nyheter", edit.getStringExtra("name"));
        assertEquals("https://polisen.se/aktuellt/rss/stockholms-lan/nyheter-rss---stockholms-lan/", edit.getStringExtra("url"));

        ((EditText) screen.findViewById(R.id.queryField)).setText("väder");
        screen.findViewById(R.id.searchButton).performClick();
        // A query with no results shows the manual-add button, and that button's intent carries no
        // url extra.
        idleUntil(() -> results.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.addManualButton).getVisibility());
        screen.findViewById(R.id.addManualButton).performClick();
        Intent manual = shadowOf(a).getNextStartedActivity();
        assertNull(manual.getStringExtra("url"));

        // Toasts are reset so the non-null check passes only on a toast raised by this search. A
        // blank query ends in the failure toast.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.queryField)).setText(" ");
        screen.findViewById(R.id.searchButton).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The search failed", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        screen.findViewById(R.id.searchButton).performClick(); // fails again, after the screen is left
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_websites, 0);
        // executePendingTransactions makes the switch to Websites take effect at once, while the
        // search started above is still running.
        a.getFragmentManager().executePendingTransactions();
        // searchTask is read by reflection from the detached fragment, so the wait is on that
        // exact task. The null toast afterwards shows that a failure finishing after the screen is
        // left raises no toast.
        java.lang.reflect.Field task = FeedSearchFragment.class.getDeclaredField("searchTask");
        task.setAccessible(true);
        android.os.AsyncTask<?, ?, ?> running = (android.os.AsyncTask<?, ?, ?>) task.get(search);
        idleUntil(() -> running.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchResultsLoseTheirPrefixMarkupAndDuplicates() throws Exception {
        Method parse = FeedSearcher.class.getDeclaredMethod("parseResults", String.class);
        parse.setAccessible(true);
        // Four results: one with a feed/ prefix and markup, a duplicate of its feedId, one with an
        // empty feedId, and a bare url with no description.
        List<Feed> feeds = (List<Feed>) parse.invoke(new FeedSearcher(), "{\"results\":["
                + "{\"feedId\":\"feed/https://a.example/rss\",\"title\":\"<b>A</b> &amp; B\",\"description\":\"<style type=\\\"text/css\\\">\\np { }\\n</style><p>News</p>\"},"
                + "{\"feedId\":\"feed/https://a.example/rss\",\"title\":\"A again\"},"
                + "{\"feedId\":\"\",\"title\":\"no id\"},"
                + "{\"feedId\":\"https://c.example/rss\",\"title\":\"C\"}]}");
        // The duplicate and the empty feedId are dropped. The first of the duplicates is kept, as
        // the name A & B shows.
        assertEquals(2, feeds.size());
        // The feed/ prefix is cut to give the url. In the title, tags are stripped and &amp; is
        // decoded. The style block is removed with its contents, leaving News as the subtitle.
        assertEquals("https://a.example/rss", feeds.get(0).getUrl());
        assertEquals("A & B", feeds.get(0).getName());
        assertEquals("News", feeds.get(0).getSubtitle());
        // A result with no description gets an empty subtitle, not null.
        assertEquals("", feeds.get(1).getSubtitle());
        assertEquals("https://c.example/rss", feeds.get(1).getUrl());
    }

    @Test
    public void websitesAreListedOpenedEditedDeletedAndAdded() throws Exception {
        MainActivity a = startMain();
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_websites, 0);
        settle();
        assertEquals("Websites", a.getTitle().toString());
        android.view.Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_search).isVisible() || menu.findItem(R.id.action_refresh).isVisible());
        menu.performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        ListView sites = a.findViewById(android.R.id.list);
        // The list shows four rows for three stored websites, and position 1 is the site with _id
        // 1.
        idleUntil(() -> sites.getAdapter().getCount() == 4);
        assertEquals("Polisen", cell(sites, 1, R.id.website_name));

        // With the external-browser preference not yet turned on, a click opens WebViewActivity,
        // which takes its title and url from the site.
        sites.performItemClick(null, 1, 1);
        Intent inApp = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), inApp.getComponent().getClassName());
        WebViewActivity web = open(WebViewActivity.class, inApp);
        assertEquals("Polisen", web.getTitle().toString());
        assertEquals("https://polisen.se/", shadowOf((android.webkit.WebView) web.findViewById(R.id.web)).getLastLoadedUrl());

        // checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
        // resolves an intent. The outside-browser start therefore fails, and the app answers with
        // a toast.
        prefs().edit().putBoolean("external_browser_checkbox", true).commit();
        shadowOf(app()).checkActivities(true);
        sites.performItemClick(null, 2, 2);
        assertEquals("No browser found", ShadowToast.getTextOfLatestToast());

        sites.getOnItemLongClickListener().onItemLongClick(sites, null, 2, 2);
        // In the long-click list, item 1 is edit and item 0 is delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(2, edit.getLongExtra("_id", 0));
        EditWebsiteActivity editor = open(EditWebsiteActivity.class, edit);
        assertEquals("https://www.krisinformation.se/", ((EditText) editor.findViewById(R.id.websiteUrlField)).getText().toString());
        // The url is saved trimmed and with a scheme added; the stored form is checked against the
        // first row below.
        type(editor, R.id.websiteUrlField, " krisinformation.se ");
        save(editor);
        assertEquals("Website saved", ShadowToast.getTextOfLatestToast());

        sites.getOnItemLongClickListener().onItemLongClick(sites, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm();

        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add_website, 0);
        EditWebsiteActivity adder = open(EditWebsiteActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals("Add website", adder.getTitle().toString());
        type(adder, R.id.websiteNameField, "Brå statistik");
        save(adder);
        assertEquals("Fill in both fields", ShadowToast.getTextOfLatestToast());
        type(adder, R.id.websiteUrlField, "https://bra.se/statistik");
        save(adder);

        // After one delete and one add the list has four rows again, with the site of _id 2 now at
        // position 1.
        idleUntil(() -> sites.getAdapter().getCount() == 4 && "Krisinformation".equals(cell(sites, 1, R.id.website_name)));
        // Ordered by _id, the first row is the edited site, since _id 1 was deleted, and the last
        // row is the new one.
        try (Cursor c = app().getContentResolver().query(MyContentProvider.websitesUri, null, null, null, "_id")) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("http://krisinformation.se", c.getString(c.getColumnIndexOrThrow("url")));
            c.moveToLast();
            assertEquals("https://bra.se/statistik", c.getString(c.getColumnIndexOrThrow("url")));
        }
    }
}
