package com.obvovia.rss.reader;

import static com.obvovia.rss.reader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.MatrixCursor;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.feed.AppPreferences;
import app.feed2.FeedAdapter;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    private static RecyclerView list(MainActivity a) {
        return laidOut(a.findViewById(R.id.my_recycler_view));
    }

    /** The article titles the list shows, in order. */
    private static List<String> titles(MainActivity a) {
        RecyclerView list = list(a);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder instanceof FeedAdapter.ArticleHolder) {
                titles.add(((TextView) holder.itemView.findViewById(R.id.feed_item_title)).getText().toString().split(" - ")[0]);
            }
        }
        return titles;
    }

    private static void waitForTitles(MainActivity a, String... expected) {
        idleUntil(() -> titles(a).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), titles(a));
    }

    private static View row(MainActivity a, String title) {
        RecyclerView list = list(a);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder instanceof FeedAdapter.ArticleHolder
                    && ((TextView) holder.itemView.findViewById(R.id.feed_item_title)).getText().toString().startsWith(title + " - ")) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void sheetOption(View pressedRow, int option) {
        pressedRow.performLongClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(option).performClick();
        settle();
    }

    private static void menu(MainActivity a, int id) {
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(id, 0);
        settle();
    }

    private static ArticleListFragment articles(MainActivity a) {
        return (ArticleListFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void listShowsTheFeedStarredReadAndSearchedArticles() throws Exception {
        insertItem(1, "Hela landet", "first", daysAgo(1), false, false);
        insertItem(2, "Hela landet", "second", daysAgo(2), false, true);
        insertItem(1, "Hela landet", "read earlier", daysAgo(3), true, false);
        MainActivity a = startMain();
        waitForTitles(a, "first", "second");

        row(a, "first").findViewById(R.id.feed_item_starred).performClick();
        assertEquals(1, count("title = 'first' and starred = 1"));

        ListView drawer = a.findViewById(android.R.id.list);
        idleUntil(() -> drawer.getAdapter().getCount() == 7);
        drawer.performItemClick(null, 2, -1); // the starred row
        settle();
        assertEquals("Starred", a.getTitle().toString());
        waitForTitles(a, "first", "second");

        drawer.performItemClick(null, 4, 1); // Nyheter
        settle();
        waitForTitles(a, "first");
        menu(a, R.id.action_show_all);
        assertTrue(AppPreferences.isShowRead(null, a));
        waitForTitles(a, "first", "read earlier");
        drawer.performItemClick(null, 1, 0); // all news
        settle();
        assertEquals("Show unread only", ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_show_all).getTitle().toString());
        drawer.performItemClick(null, 4, 1);
        settle();

        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("earlier", false);
        waitForTitles(a, "read earlier");
        search.setQuery("nothing like it", false);
        idleUntil(() -> a.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void countiesKeywordsAndReadInThisSessionNarrowTheList() throws Exception {
        insertItem(1, "Hela landet", "national", daysAgo(1), false, false);
        insertItem(1, "Stockholms län", "stockholm", daysAgo(2), false, false);
        insertItem(1, "Skåne län", "skane", daysAgo(3), false, false);
        MainActivity a = startMain();
        waitForTitles(a, "national");

        ArticleListFragment articles = articles(a);
        prefs().edit().putStringSet("states_list", new HashSet<>(Arrays.asList("Stockholms län", "Skåne län"))).commit();
        articles.onActivityResult(2, 0, null);
        waitForTitles(a, "stockholm", "skane");

        prefs().edit().putString("keywords", " skane ,, ").commit();
        articles.onActivityResult(2, 0, null);
        waitForTitles(a, "skane");

        prefs().edit().putStringSet("states_list", new HashSet<>(Arrays.asList(a.getResources().getStringArray(R.array.states_list))))
                .remove("keywords").commit();
        articles.onActivityResult(2, 0, null);
        waitForTitles(a, "national");

        // read while this list is open: stays listed; read before it opened: left out
        sheetOption(row(a, "national"), R.id.menu_mark_read);
        assertEquals(1, count("title = 'national' and read = 1"));
        articles.onActivityResult(2, 0, null);
        waitForTitles(a, "national");
    }

    @Test
    public void adSlotsSitBeforeTheFourthAndEleventhPositionsAndTheFooterLast() {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id"});
        FeedAdapter adapter = new FeedAdapter(app(), rows);
        assertEquals(0, adapter.getItemCount());
        for (int i = 0; i < 3; i++) {
            rows.addRow(new Object[]{i});
        }
        adapter.swapCursor(rows);
        assertEquals(5, adapter.getItemCount());
        assertEquals(Arrays.asList(1, 1, 1, 2, 3), viewTypes(adapter));

        MatrixCursor ten = new MatrixCursor(new String[]{"_id"});
        for (int i = 0; i < 10; i++) {
            ten.addRow(new Object[]{i});
        }
        adapter.swapCursor(ten);
        assertEquals(Arrays.asList(1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 2, 1, 3), viewTypes(adapter));
        assertEquals(3, adapter.getCursorPosition(4));
        assertEquals(9, adapter.getCursorPosition(11));
        assertEquals(9, adapter.getItemId(11));
    }

    private static List<Integer> viewTypes(FeedAdapter adapter) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            types.add(adapter.getItemViewType(i));
        }
        return types;
    }

    @Test
    public void rowActionsMarkAndDeleteByTheirCutoffs() throws Exception {
        for (int day = 1; day <= 4; day++) {
            insertItem(1, "Hela landet", "day " + day, daysAgo(day), false, false);
        }
        MainActivity a = startMain();
        waitForTitles(a, "day 1", "day 2", "day 3", "day 4");

        sheetOption(row(a, "day 3"), R.id.menu_mark_read_upto);
        idleUntil(() -> count("read = 1") == 2);
        assertEquals(2, count("read = 1 and title in ('day 3', 'day 4')"));

        sheetOption(row(a, "day 2"), R.id.menu_delete_older);
        idleUntil(() -> count(null) == 1);
        assertEquals(1, count("title = 'day 1'"));

        sheetOption(row(a, "day 1"), R.id.menu_delete_item);
        assertEquals(0, count(null));
    }

    @Test
    public void feedMenuSwipesDeleteAllAndTheFooterMoveOn() throws Exception {
        insertItem(2, "Hela landet", "yesterday", daysAgo(1.5), false, false);
        insertItem(2, "Hela landet", "last month", daysAgo(30), false, false);
        insertItem(2, "Hela landet", "today", daysAgo(0.1), false, false);
        insertItem(3, "Hela landet", "press", daysAgo(1), false, false);
        insertItem(4, "Hela landet", "publication", daysAgo(1), false, false);
        prefs().edit().putString("start_with_feed", "2").putBoolean("pref_swipe_action", true)
                .putBoolean("show_next_feed_when_marked_all_read", false).commit();
        MainActivity a = startMain();
        assertEquals("Händelser", a.getTitle().toString());
        waitForTitles(a, "today", "yesterday", "last month");

        menu(a, R.id.mark_feed_as_read);
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.menu_lastweek).performClick();
        idleUntil(() -> count("read = 1") == 1);
        assertEquals(1, count("read = 1 and title = 'last month'"));
        waitForTitles(a, "today", "yesterday");

        ItemTouchHelper.Callback swipe = swipeCallback(articles(a).itemTouchHelper);
        RecyclerView list = list(a);
        swipe.onSwiped(list.findContainingViewHolder(row(a, "yesterday")), ItemTouchHelper.LEFT);
        assertEquals(1, count("read = 1 and title = 'yesterday'"));
        swipe.onSwiped(list.findContainingViewHolder(row(a, "today")), ItemTouchHelper.RIGHT);
        assertEquals(0, count("title = 'today'"));

        prefs().edit().putBoolean("show_next_feed_when_marked_all_read", true).commit();
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        list.findViewHolderForAdapterPosition(adapter.getItemCount() - 1).itemView.performClick(); // the footer
        idleUntil(() -> "Pressmeddelanden".equals(a.getTitle().toString()));
        assertEquals("Pressmeddelanden", a.getTitle().toString());
        assertEquals(3L, (long) AppPreferences.getStartWithFeed(null, a));
        assertEquals(0, count("feed_id = 2 and read = 0"));
        waitForTitles(a, "press");

        menu(a, R.id.mark_feed_as_read);
        row(a, "press").performLongClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.menu_cancel).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> count("feed_id = 3") == 0);
        assertEquals(0, count("feed_id = 3"));
        assertEquals(1, count("feed_id = 4"));
    }

    private static ItemTouchHelper.Callback swipeCallback(ItemTouchHelper helper) throws Exception {
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(helper);
    }

    @Test
    public void tappedArticleOpensInThePagerAndItsMenuWorks() throws Exception {
        insertItem(1, "Hela landet", "newest", daysAgo(1), false, false);
        long tapped = insertItem(1, "Hela landet", "tapped <b>", daysAgo(2), false, false);
        insertItem(1, "Hela landet", "oldest", daysAgo(3), false, false);
        MainActivity a = startMain();
        waitForTitles(a, "newest", "tapped <b>", "oldest");
        row(a, "tapped <b>").performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(tapped, open.getLongExtra("_id", 0));

        org.robolectric.android.controller.ActivityController<DetailActivity> shown = Robolectric.buildActivity(DetailActivity.class, open).setup();
        DetailActivity detail = shown.get();
        ViewPager pager = detail.findViewById(R.id.pager);
        idleUntil(() -> "2/3".equals(String.valueOf(detail.getSupportActionBar().getSubtitle())));
        assertEquals("2/3", detail.getSupportActionBar().getSubtitle().toString());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("tapped <b>", detail.getTitle().toString());
        assertEquals(1, count("_id = " + tapped + " and read = 1"));

        android.webkit.WebView web = findWeb(pager, tapped);
        String html = shadowOf(web).getLastLoadData().data;
        assertTrue(html.contains("tapped &lt;b&gt;"));
        assertTrue(html.contains("About tapped"));

        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.deleted, 0);
        assertEquals(1, count("_id = " + tapped + " and starred = 1"));
        assertEquals("Marked as Starred", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.share, 0);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("https://polisen.se/tapped <b>", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menu.performIdentifierAction(R.id.browser, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(detail).getNextStartedActivity().getAction());

        shadowOf(web).setCanGoBack(true);
        detail.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(detail.isFinishing());

        DetailActivity rotated = shown.recreate().get(); // the pager restores its pages from saved state
        idleUntil(() -> "tapped <b>".equals(rotated.getTitle().toString()));
        assertEquals("tapped <b>", rotated.getTitle().toString());
    }

    private static android.webkit.WebView findWeb(ViewPager pager, long id) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.webkit.WebView web = pager.getChildAt(i).findViewById(R.id.web);
            ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
            if (data != null && data.data.contains("About tapped")) {
                return web;
            }
        }
        throw new AssertionError("no page for " + id);
    }
}
