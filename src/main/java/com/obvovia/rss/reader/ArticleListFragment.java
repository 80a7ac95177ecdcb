/*
 * Shows a single feed's articles, the starred articles or all articles in a RecyclerView fed by a
 * CursorLoader over the content provider's items. It also lets the user open, mark, delete, search
 * and refresh them. onCreateLoader builds the SQL selection from feedId, the show-read preference,
 * the search text, the state filter and the keyword list. A click hands that same selection and
 * sort to DetailActivity. Bulk mark-read and delete run on AsyncTasks that write through the
 * content resolver, and the loader is then restarted to requery. Lifecycle order matters:
 * onCreateView builds the views, onActivityCreated creates the adapter, swipe helper and loader,
 * and onResume attaches the swipe helper and the sync receiver that onPause removes.
 */
package com.obvovia.rss.reader;

import app.feed.AppPreferences;
import app.feed.ItemMenuClickListener;
import app.feed2.FeedAdapter;
import app.db.FeedTable;
import app.db.ItemTable;
import app.feed.model.FeedSource;
import app.sync.FeedSyncer;
import swipe.SwipeActionDrawer;
import theme.ThemeHelper;
import util.ValueConstants;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.service.RssSyncService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as its own loader callback, pull-to-refresh, search, item-click and preference listener, so
 * every callback reads and writes the same fields, chiefly feedId, searchQuery, selection and
 * sessionStart.
 */
public class ArticleListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener,
        FeedAdapter.ItemClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Shared static formatter that turns the yesterday and last-week cut-offs into the pub_date
     * string given to NextFeedTask; SimpleDateFormat keeps internal state and is only called from
     * click handlers here.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private FeedAdapter adapter;
    private TextView emptyView;
    /**
     * Picks the list: 0 means every article, -1 the starred ones, and any other value the feed
     * with that id. onCreate reads it from the "_id" argument, and NextFeedTask may replace it
     * with the next feed's id.
     */
    private long feedId;
    /**
     * Rewritten by onCreateLoader on each load and sent unchanged, together with selectionArgs, to
     * DetailActivity so that screen can query the same result set.
     */
    private String selection;
    private String[] selectionArgs;
    private String searchQuery;
    private SearchView searchView;
    /**
     * Cut-off for recently read rows: with show-read off, articles whose read_updated_date is
     * later than this still match, so items read in this session stay listed until NextFeedTask
     * resets it.
     */
    private Date sessionStart;
    /**
     * The LIMIT rides on the ORDER BY text because CursorLoader takes no separate limit: newest
     * first, ties broken by id, at most 500 rows.
     */
    private String sortOrder = "pub_date DESC, _id ASC LIMIT 500";
    /**
     * Set when a cleanup preference changes; consumed in onActivityResult when the settings screen
     * (request code 2) returns, which then restarts the loader once.
     */
    private boolean needsReload = false;
    /**
     * Holds only the AdViews that finished loading; the pause, resume and destroy lifecycle calls
     * are forwarded to each one, and loadBannerAd hands the list to the adapter when its chain
     * ends.
     */
    public List adViews = new ArrayList<>();
    /**
     * Built by setupSwipeActions during onActivityCreated and attached or detached in onResume,
     * which relies on it already existing.
     */
    ItemTouchHelper itemTouchHelper;

    /**
     * The sheet closes while the confirmation dialog stays open, so only the dialog's Yes button
     * actually deletes anything.
     */
    private void onDeleteAllClicked(BottomSheetDialog bottomSheetDialog, View view) {
        showDeleteConfirmation();
        bottomSheetDialog.dismiss();
    }

    /**
     * Ads load one after another: the next request starts only once the previous one has loaded or
     * failed, and failed ads are not kept. The index only counts requests. Starting at 1, indices
     * 1 to adPositions.length each make a request; with two positions, index 3 ends the chain.
     */
    private void loadBannerAd(final int index) {
        // Past the last position the chain stops: the collected ads go to the adapter and the
        // loader is restarted so the list is rebuilt around them.
        if (index > ValueConstants.adPositions.length) {
            adapter.setAds(adViews);
            getLoaderManager().restartLoader(0, null, this);
            return;
        } else {
            AdView adView = new AdView(getActivity());
            adView.setAdUnitId(getString(R.string.ad_unit_id));
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Added before recursing so the list is already complete when the final index
                    // hands it to the adapter.
                    adViews.add(adView);
                    loadBannerAd(index + 1);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Log.e("MainActivity", "The previous banner ad failed to load with error: "
                            + String.format(Locale.ENGLISH, "domain: %s, code: %d, message: %s", adError.getDomain(),
                            adError.getCode(), adError.getMessage())
                            + ". Attempting to"
                            + " load the next banner ad in the items list.");
                    loadBannerAd(index + 1);
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * A null upToDate marks everything in the current filter read, while a date limits it. The
     * third value asks NextFeedTask to jump to the next feed when the matching preference is on.
     */
    private void markFeedRead(String upToDate) {
        new NextFeedTask().execute(new String[]{"true", upToDate, Boolean.toString(AppPreferences.isShowNextFeedWhenMarkedAllRead(null, getActivity()))});
    }

    /**
     * Bottom sheet with three choices that all go through markFeedRead: everything, everything up
     * to yesterday at this time, or up to one week ago.
     */
    private void showMarkReadOptions() {
        View bottomSheetView = getLayoutInflater().inflate(R.layout.read_options_menu_layout, null);
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(
                getActivity());
        bottomSheetDialog.setContentView(bottomSheetView);

        TextView menu_allread = bottomSheetView.findViewById(R.id.menu_allread);
        TextView menu_yesterday = bottomSheetView.findViewById(R.id.menu_yesterday);
        TextView menu_lastweek = bottomSheetView.findViewById(R.id.menu_lastweek);

        //Apply different icons for the secondary theme
        if (ThemeHelper.isSecondaryTheme()) {
            menu_allread.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read_all_white_24dp, 0, 0, 0);
            menu_yesterday.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_past_read_icon_white, 0, 0, 0);
            menu_lastweek.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clear_all_white_24dp, 0, 0, 0);
        }

        menu_allread.setOnClickListener(v -> onMarkAllReadClicked(bottomSheetDialog, v));
        menu_yesterday.setOnClickListener(v -> onMarkReadYesterdayClicked(bottomSheetDialog, v));
        menu_lastweek.setOnClickListener(v -> onMarkReadLastWeekClicked(bottomSheetDialog, v));

        bottomSheetDialog.show();
    }

    /**
     * The id travels in the arguments Bundle under "_id", which the framework keeps across
     * fragment recreation; onCreate reads it back.
     */
    static ArticleListFragment newInstance(long feedId) {
        ArticleListFragment f = new ArticleListFragment();

        // Supply the feed id as an argument.
        Bundle args = new Bundle();
        args.putLong("_id", feedId);
        f.setArguments(args);

        return f;

    }

    /**
     * restartLoader rather than initLoader, so onCreateLoader runs again and rebuilds the
     * selection from the current fields.
     */
    private void reloadArticles() {
        getLoaderManager().restartLoader(0, null, this);
    }

    private void setupSwipeActions() {
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only article rows may be swiped; any other holder type gets 0, meaning no swipe
                // direction.
                if (viewHolder instanceof FeedAdapter.ArticleHolder) {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }
                return 0;
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX,
                                    float dY, int actionState, boolean isCurrentlyActive) {

                // The coloured background, icon and label are drawn first, and super.onChildDraw
                // then moves the row itself over them.
                new SwipeActionDrawer.Builder(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        .rightColor(ContextCompat.getColor(getActivity(), R.color.read))
                        .rightIcon(R.drawable.ic_read_white_24dp)
                        .rightText(getString(R.string.mark_as_read))
                        .leftColor(ContextCompat.getColor(getActivity(), R.color.read))
                        .leftIcon(R.drawable.ic_delete_white_24dp)
                        .leftText(getString(R.string.delete_item))
                        .build()
                        .draw();
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging is off; only the left and right swipes from the constructor are
                // handled.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (viewHolder instanceof FeedAdapter.ArticleHolder) {
                    int pos = viewHolder.getAdapterPosition();
                    // getItemId turns the adapter position into the article's database id.
                    long articleId = adapter.getItemId(pos);
                    // A left swipe marks the article read and a right swipe deletes its row.
                    // Neither branch touches the adapter, so the list only changes once the loader
                    // delivers a new cursor.
                    if (direction == ItemTouchHelper.LEFT) {
                        ItemTable.setRead(getActivity(), articleId, true);
                    } else if (direction == ItemTouchHelper.RIGHT) {
                        Uri itemUri = Uri.withAppendedPath(MyContentProvider.itemsUri, String.valueOf(articleId));
                        getActivity().getContentResolver().delete(itemUri, null, null);
                    }
                }
            }
        };
        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
    }

    /**
     * ignoreDate goes to RssSyncService as "ignoreLatestPubDate". The refresh flag is stored
     * before the service starts, so onResume can restore the spinner if the fragment returns
     * mid-sync.
     */
    private void syncFeeds(boolean ignoreDate) {
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }

        //Force refresh action
        AppPreferences.setRefresh(null, getActivity(), true);

        Intent intent = new Intent(getActivity(), RssSyncService.class);
        intent.putExtra("ignoreLatestPubDate", ignoreDate);
        getActivity().startService(intent);
    }

    /**
     * Static bridge that lets ItemMenuClickListener, built in onItemLongClick with this fragment,
     * reach the private applyReadStatus.
     */
    public static void handleItemMenuClick(ArticleListFragment articleListFragment, long articleId, final int read, BottomSheetDialog bottomSheetDialog, View view) {
        articleListFragment.applyReadStatus(articleId, read, bottomSheetDialog, view);
    }

    /**
     * The delete scope follows feedId: 0 deletes every item, -1 only starred ones, and any other
     * id that feed's items. The delete runs in DeleteArticlesTask on a background thread.
     */
    private void showDeleteConfirmation() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setMessage(getString(R.string.delete_items) + "?");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (feedId == 0) {
                    Object o[] = {MyContentProvider.itemsUri, null, null};
                    new DeleteArticlesTask().execute(o);
                } else if (feedId == -1) {
                    String selectionArgs[] = {String.valueOf(1)};
                    Object o[] = {MyContentProvider.itemsUri, "starred = ?", selectionArgs};
                    new DeleteArticlesTask().execute(o);
                } else {
                    String selectionArgs[] = {String.valueOf(feedId)};
                    Object o[] = {MyContentProvider.itemsUri, "feed_id = ?", selectionArgs};
                    new DeleteArticlesTask().execute(o);
                }
            }
        });
        // Empty handler; the dialog closes itself on the button press.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    private void onMarkAllReadClicked(BottomSheetDialog bottomSheetDialog, View view) {
        markFeedRead(null);
        bottomSheetDialog.dismiss();
    }

    /**
     * Example: at 10:30 today the calendar moves to 10:30 the day before, and that instant,
     * formatted with dateFormat, becomes the mark-read cut-off.
     */
    private void onMarkReadYesterdayClicked(BottomSheetDialog bottomSheetDialog, View view) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -1);
        markFeedRead(dateFormat.format(cal.getTime()));
        bottomSheetDialog.dismiss();
    }

    /**
     * Same as the yesterday option, but the cut-off is seven days back.
     */
    private void onMarkReadLastWeekClicked(BottomSheetDialog bottomSheetDialog, View view) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -7);
        markFeedRead(dateFormat.format(cal.getTime()));
        bottomSheetDialog.dismiss();
    }

    /**
     * read is the row's current value: 1 gives false (mark unread) and anything else gives true
     * (mark read), matching the text onItemLongClick puts on the menu option.
     */
    private void applyReadStatus(long articleId, final int read, BottomSheetDialog bottomSheetDialog, View view) {
        ItemTable.setRead(getActivity(), articleId, read != (1));
        bottomSheetDialog.dismiss();
    }

    /**
     * The third value is "false", so marking up to a date never moves to another feed.
     */
    private void onMarkReadUpToClicked(String date, BottomSheetDialog bottomSheetDialog, View view) {
        new NextFeedTask().execute(new String[]{"true", date, "false"});
        bottomSheetDialog.dismiss();
    }

    /**
     * Deletes the single row through its item URI, here on the calling thread, unlike the bulk
     * deletes.
     */
    private void onDeleteItemClicked(long articleId, BottomSheetDialog bottomSheetDialog, View view) {
        Uri itemUri = Uri.withAppendedPath(MyContentProvider.itemsUri, String.valueOf(articleId));
        getActivity().getContentResolver().delete(itemUri, null, null);
        bottomSheetDialog.dismiss();
    }

    /**
     * Builds the WHERE clause piece by piece. Example: feedId 7 and date d give "feed_id = ? and
     * pub_date <= ?" with args ["7", d]; feedId 0 gives "pub_date <= ?" with [d]. The option is
     * hidden for the starred list.
     */
    private void onDeleteOlderClicked(String date, BottomSheetDialog bottomSheetDialog, View view) {
        List<String> selectionArgs = new ArrayList<>();
        String selection = "";

        if (feedId != 0) {
            selectionArgs.add(String.valueOf(feedId));
            selection = "feed_id = ? and ";
        }

        if (date != null) {
            selection += "pub_date <= ?";
            selectionArgs.add(date);
        }

        String[] args = selectionArgs.toArray(new String[selectionArgs.size()]);

        Object o[] = {MyContentProvider.itemsUri, selection, args};
        new DeleteArticlesTask().execute(o);

        bottomSheetDialog.dismiss();
    }

    protected void refreshAds() {
        // Ads load only when isAdsAllowed returns true. The old list is cleared first so a
        // reload never duplicates ads.
        boolean adsEnabled = AppPreferences.isAdsAllowed(null, getActivity());
        if (adsEnabled) {
            adViews.clear();
            loadBannerAd(1);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        // The adapter takes the new cursor; the empty text shows only when the adapter then
        // reports no rows at all.
        adapter.swapCursor(data);
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // A holder with no valid adapter position is ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        //Handle if NEXT FEED action clicked
        if (position == adapter.getItemCount() - 1) {
            // With no date, everything in the current filter is marked read. NextFeedTask then
            // moves to the next feed if the preference asks for it, or otherwise requeries.
            new NextFeedTask().execute(new String[]{"true", null, Boolean.toString(AppPreferences.isShowNextFeedWhenMarkedAllRead(null, getActivity()))});
        } else {
            Cursor cursor = adapter.getCursorAt(position);
            final long articleId = cursor.getLong(cursor.getColumnIndex("_id"));
            // The detail screen gets the same selection, args and sort, plus the row's cursor
            // position after getCursorPosition converts the adapter position. It is started
            // through the activity with request code 1, so its result goes to the activity, not to
            // this fragment.
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            intent.putExtra("_id", articleId);
            intent.putExtra("selection", selection);
            intent.putExtra("selectionArgs", selectionArgs);
            intent.putExtra("sort", sortOrder);
            intent.putExtra("position", adapter.getCursorPosition(position));
            getActivity().startActivityForResult(intent, 1);
        }

    }

    @Override
    public void onItemLongClick(View view, int position) {
        // The read flag, id and pub_date are read once from the pressed row. The listeners capture
        // these values, so a later cursor swap does not change what they act on.
        Cursor cursor = adapter.getCursorAt(position);
        final int read = cursor.getInt(cursor.getColumnIndex("read"));
        final long articleId = cursor.getInt(cursor.getColumnIndex("_id"));
        final String date = cursor.getString(cursor.getColumnIndex("pub_date"));
        View bottomSheetView = getLayoutInflater().inflate(R.layout.article_options_menu_layout, null);
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(
                getActivity());
        bottomSheetDialog.setContentView(bottomSheetView);

        TextView menuOptionMarkRead = bottomSheetView.findViewById(R.id.menu_mark_read);
        TextView menuOptionMarkReadUpTo = bottomSheetView.findViewById(R.id.menu_mark_read_upto);
        TextView menuOptionDeleteItem = bottomSheetView.findViewById(R.id.menu_delete_item);
        TextView menuOptionDeleteOlder = bottomSheetView.findViewById(R.id.menu_delete_older);
        TextView menuOptionDeleteAll = bottomSheetView.findViewById(R.id.menu_cancel);

        //Apply different icons for the secondary theme
        if (ThemeHelper.isSecondaryTheme()) {
            menuOptionMarkRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_icon_read_article, 0, 0, 0);
            menuOptionMarkReadUpTo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read_upto_icon_white, 0, 0, 0);
            menuOptionDeleteItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_item_icon_white, 0, 0, 0);
            menuOptionDeleteOlder.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_older_icon_white, 0, 0, 0);
            menuOptionDeleteAll.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_all_icon_white, 0, 0, 0);
        }

        //Apply text based on read option
        if (read == 1) {
            menuOptionMarkRead.setText(getString(R.string.mark_as_unread));
        }

        //Hide cleanup options if STARRED list is loaded
        if (feedId == -1) {
            menuOptionMarkReadUpTo.setVisibility(View.GONE);
            menuOptionDeleteOlder.setVisibility(View.GONE);
        }

        //Implement actions
        menuOptionMarkRead.setOnClickListener(new ItemMenuClickListener(ArticleListFragment.this, articleId, read, bottomSheetDialog));
        menuOptionMarkReadUpTo.setOnClickListener(v -> onMarkReadUpToClicked(date, bottomSheetDialog, v));
        menuOptionDeleteItem.setOnClickListener(v -> onDeleteItemClicked(articleId, bottomSheetDialog, v));
        menuOptionDeleteOlder.setOnClickListener(v -> onDeleteOlderClicked(date, bottomSheetDialog, v));
        menuOptionDeleteAll.setOnClickListener(v -> onDeleteAllClicked(bottomSheetDialog, v));

        bottomSheetDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts with no cursor; onLoadFinished fills it once the loader delivers one.
        adapter = new FeedAdapter(getActivity(), null);
        recyclerView.setAdapter(adapter);

        setupSwipeActions();

        adapter.setListener(this);

        // Loader id 0 is the only one onCreateLoader builds.
        getLoaderManager().initLoader(0, null, this);
        // Ads are requested only when night mode is off; refreshAds then applies its own
        // preference check.
        boolean nightMode = ((RssReaderApplication) getActivity().getApplication()).isNightModeEnabled(getActivity());
        if (!nightMode) {
            refreshAds();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 2, the settings screen started from onOptionsItemSelected, is handled.
        if (requestCode == 2) { // SettingsActivity
            if (needsReload) {
                // Cleared before the restart, so a later return from settings requeries only if
                // another cleanup preference changed.
                needsReload = false;
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Paired with the unregister call in onDetach.
        preferences.registerOnSharedPreferenceChangeListener(this);

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an "_id" argument feedId keeps its default 0, which is the all-articles list.
        if (getArguments().containsKey("_id")) {
            feedId = getArguments().getLong("_id");
        }

        setHasOptionsMenu(true);

        // Set once when the fragment is created, so rows read from this point on stay visible with
        // show-read off.
        sessionStart = new Date();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Example: feedId 5, show-read off, search "foo", no states chosen and no keywords give
        // "feed_id = ? and (read = 0 or (read = 1 and read_updated_date > ?)) AND (description
        // like ? OR title like ?) AND (state = ?)". The args are 5, the sessionStart time, %foo%,
        // %foo% and the filter_default string.
        if (id == 0) {
            boolean showRead = AppPreferences.isShowRead(null, getActivity());

            selection = "1=1";
            selectionArgs = null;
            // This local list shadows the field. Each clause appends its args in placeholder
            // order, and the field gets the array only at the end.
            List<String> selectionArgs = new ArrayList<>();

            if (feedId == -1) { // -1 is the favorites
                selection = "starred = ?";

                selectionArgs.add(String.valueOf(1));
            } else if (feedId != 0) {
                selection = "feed_id = ?";

                selectionArgs.add(String.valueOf(feedId));
            }


            // With show-read off, unread rows match, and so do rows read after sessionStart. The
            // starred list (-1) skips this filter.
            if (!showRead && feedId != -1) {
                if (selection != null) {
                    selection += " and ";
                } else {
                    selection = "";
                }

                selection += "(read = 0";
                selection += " or (read = 1";
                selection += " and " + "read_updated_date > ?))";
                selectionArgs.add(ItemTable.dateFormatMillis.format(sessionStart));
            }

            //Handle general search
            if (feedId != -1) {
                if (searchQuery != null && searchQuery.length() > 0) {
                    selection += " AND (description like ? OR title like ?)";

                    selectionArgs.add("%" + searchQuery + "%");
                    selectionArgs.add("%" + searchQuery + "%");
                }

                //Handle Extra State filtering
                String[] possibleStates = getResources().getStringArray(R.array.states_list);
                int possiblestatesLength = possibleStates.length;
                Set<String> states = AppPreferences.getStatesList(null, getActivity());
                int statesCount = states.size();
                // No state chosen, every state chosen, or the first listed state among the choices
                // all reduce to one clause matching the filter_default string. Otherwise choosing
                // states a and b yields " AND (state = ? OR state = ?)" with args a, b.
                if (statesCount == 0 || states.size() == possiblestatesLength || states.contains(possibleStates[0])) {
                    selection += " AND (state = ?)";

                    selectionArgs.add(getString(R.string.filter_default));
                } else if (states.size() > 0) {
                    selection += " AND (";
                    boolean first = true;
                    for (String state : states) {
                        if (first) {
                            selection += "state = ?";
                            first = false;
                        } else {
                            selection += " OR state = ?";
                        }
                        selectionArgs.add(state);
                    }
                    selection += ")";
                }

                //Handle keywords selection
                List<String> keywordList = AppPreferences.getKeywordList(null, getActivity());
                StringBuilder searchCriteria = new StringBuilder();
                int validKeywords = 0;
                // Entries are trimmed, and blank ones are skipped. Each kept keyword adds two args
                // and the terms are joined with OR, so matching any one keyword is enough.
                // Example: "cat", " ", "dog" give (description like ? OR title like ? OR
                // description like ? OR title like ?).
                for (String keyword : keywordList) {
                    keyword = keyword.trim();
                    if (!keyword.isEmpty()) {
                        validKeywords++;
                        if (validKeywords > 1) {
                            searchCriteria.append(" OR ");
                        }
                        searchCriteria.append("description like ? OR title like ?");

                        selectionArgs.add("%" + keyword + "%");
                        selectionArgs.add("%" + keyword + "%");

                    }
                }
                if (validKeywords > 0) {
                    selection += " AND (" + searchCriteria.toString() + ")";
                }
            }

            // Without arguments the query runs without a selection
            if (selectionArgs.size() > 0) {
                this.selectionArgs = selectionArgs.toArray(new String[selectionArgs.size()]);
            } else {
                selection = null;
                this.selectionArgs = null;
            }

            return new CursorLoader(getActivity(), MyContentProvider.itemsUri, null, selection, this.selectionArgs, sortOrder);
        }

        // Any loader id other than 0 gets no loader.
        return null;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Does nothing while the fragment is not added, since the calls below need its resources
        // and activity.
        if (!isAdded()) return;

        // Items are looked up in the menu passed in; this method inflates nothing itself.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getResources()
                .getString(R.string.search_hint));
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(this);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        // The show-all entry offers the next toggle, so it follows the stored state.
        if (AppPreferences.isShowRead(null, getActivity())) {
            menu.findItem(R.id.action_show_all).setIcon(R.drawable.ic_eye_off_white_24dp).setTitle(R.string.show_unread_only);
        }

        searchItem
                .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    // Hide the other menu button when the search bar is
                    // shown
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        menu.findItem(R.id.action_show_all).setVisible(true);
                        menu.findItem(R.id.mark_feed_as_read).setVisible(true);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        menu.findItem(R.id.action_show_all).setVisible(false);
                        menu.findItem(R.id.mark_feed_as_read).setVisible(false);
                        return true;
                    }
                });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_article_list, container, false);

        emptyView = view.findViewById(R.id.empty_view);

        recyclerView = view.findViewById(R.id.my_recycler_view);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        swipeRefreshLayout = view.findViewById(R.id.refreshlayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary);
        // The refresh spinner ends 24dp below the top, converted to pixels for the screen density.
        swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));

        return view;
    }

    @Override
    public void onDestroy() {
        // Each loaded ad view is destroyed along with the fragment.
        for (Object adView : adViews) {
            ((AdView) adView).destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDetach();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader resets, so the adapter no longer reads it.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivityForResult(intent, 2);
        } else if (item.getItemId() == R.id.action_refresh) {
            syncFeeds(false);
        } else if (item.getItemId() == R.id.action_show_all) {
            // Flips the stored preference, then restarts the loader so onCreateLoader reads the
            // new value. The icon and title offer the opposite choice: once read rows are shown,
            // they read "show unread only".
            boolean showRead = AppPreferences.isShowRead(null, getActivity());
            AppPreferences.setShowRead(null, getActivity(), !showRead);
            if (!showRead) {
                item.setIcon(R.drawable.ic_eye_off_white_24dp);
                item.setTitle(R.string.show_unread_only);
                Toast.makeText(getActivity(), R.string.show_unread_only, Toast.LENGTH_SHORT).show();
            } else {
                item.setIcon(R.drawable.ic_eye_white_24dp);
                item.setTitle(R.string.show_all_articles);
                Toast.makeText(getActivity(), R.string.show_all_articles, Toast.LENGTH_SHORT).show();
            }
            getLoaderManager().restartLoader(0, null, ArticleListFragment.this);
        } else if (item.getItemId() == R.id.mark_feed_as_read) {
            showMarkReadOptions();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            // The receiver registered in onResume is removed here, so sync broadcasts are handled
            // only while the fragment is resumed.
            getActivity().unregisterReceiver(syncReceiver);
        }

        for (Object adView : adViews) {
            ((AdView) adView).pause();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text becomes null so onCreateLoader drops the search clause; every keystroke
        // requeries.
        searchQuery = TextUtils.isEmpty(newText) ? null : newText;
        reloadArticles();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        InputMethodManager mgr = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            // Only hides the keyboard; filtering already happened in onQueryTextChange, and
            // returning false leaves the SearchView's default submit handling in place.
            mgr.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
        return false;
    }

    @Override
    public void onRefresh() {
        syncFeeds(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        for (Object adView : adViews) {
            ((AdView) adView).resume();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ContextCompat.registerReceiver(getActivity(), syncReceiver, new IntentFilter(
                FeedSyncer.NOTIFICATION_TAG), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The spinner state is restored from the flag syncFeeds stores, because a sync may have
        // started or finished while the fragment was paused.
        if (swipeRefreshLayout != null) {
            boolean refreshInprogress = AppPreferences.isRefresh(preferences, getActivity());
            //Check if a refresh is in progress
            if (refreshInprogress) {
                if (!swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            } else {
                //The previous refresh is done, stop the indicator
                if (swipeRefreshLayout.isRefreshing()) {
                    // refreshInprogress is false on this branch, so this turns the spinner off.
                    swipeRefreshLayout.setRefreshing(refreshInprogress);
                }
            }
        }

        //Handle swipe action
        if (AppPreferences.isSwipeAction(preferences, getActivity())) {
            // The swipe helper is attached only when the swipe preference is on; attaching to null
            // detaches it from any earlier view.
            itemTouchHelper.attachToRecyclerView(recyclerView);
        } else {
            itemTouchHelper.attachToRecyclerView(null);
        }
    }

    /**
     * Handles FeedSyncer.NOTIFICATION_TAG broadcasts. Result -1 stops the spinner and shows a
     * toast when new_articles is set; result 11 starts the spinner. A missing "result" reads as 0,
     * and like any other code it does nothing.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int result = extras.getInt("result");
                if (result == -1) {
                    if (extras.getBoolean("new_articles")) {
                        Toast.makeText(getActivity(), getString(R.string.toast_newarticles_loaded),
                                Toast.LENGTH_SHORT).show();
                    }
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else if (result == 11 && swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        }
    };

    /**
     * Takes three strings: [0] is "true" to mark read, [1] a pub_date cut-off or null, and [2]
     * "true" to look for the next feed. The background step returns {succeeded, next feed found}.
     */
    private class NextFeedTask extends AsyncTask {
        FeedSource nextFeed = null;

        protected Boolean[] markAndFindNextFeed(String... params) {
            try {
                boolean isRead = params[0].equalsIgnoreCase("true");
                String pubdate = params[1];
                boolean findNextFeed = params[2] != null && params[2].equalsIgnoreCase("true");

                // feedId and searchQuery are read here on the background thread and passed to
                // ItemTable.setReadFiltered with the cut-off.
                ItemTable.setReadFiltered(getActivity(), isRead, feedId, pubdate, searchQuery);

                String currentFeedName = null;

                //Logic to check next feed for reading
                if (findNextFeed && feedId > 0) {
                    Uri uri = Uri.withAppendedPath(MyContentProvider.feedsUri, String.valueOf(feedId));
                    //Search name of current feed
                    Cursor currentCursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                    if (currentCursor != null) {
                        if (currentCursor.moveToFirst()) {
                            currentFeedName = currentCursor.getString(currentCursor.getColumnIndex("name"));
                        }
                        currentCursor.close();
                    }

                    //Find next feed if current feed was found
                    if (currentFeedName != null) {
                        String[] projection = {"_id",
                                "url",
                                "name",
                                "latest_pubdate",
                                "(select count(*) from rssitem i where i.feed_id = rssfeed._id and i.read = 0) as unread"
                        };
                        String[] selection = {currentFeedName};
                        // The next feed is the one with the alphabetically first name after the
                        // current one that has unread items, with ties broken by _id. There is no
                        // wrap-around. Example: for current feed A, with B having 0 unread and C
                        // having 3, C is chosen; if A is the last name, none is found.
                        Cursor cursor = getActivity().getContentResolver().query(MyContentProvider.feedsUri, projection, "name > ? AND unread > 0", selection, "name, _id LIMIT 1");
                        nextFeed = null;
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                nextFeed = FeedTable.fromCursor(cursor);
                            }
                            cursor.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure reports {false, false}, so handleResult stays on the current feed
                // and shows the error toast.
                return new Boolean[]{false, false};
            }
            return new Boolean[]{true, nextFeed != null};
        }

        protected void handleResult(Boolean jobStatus[]) {
            super.onPostExecute(jobStatus);

            // Resetting sessionStart makes the rows just marked read drop out of a show-unread
            // list on the next query.
            sessionStart = new Date();
            // When a next feed was found, the title, feedId and the stored start feed switch to it
            // before reloading. Otherwise the current list is simply requeried.
            if (jobStatus[1]) {
                getActivity().setTitle(nextFeed.getTitle());
                feedId = nextFeed.getId();
                AppPreferences.setStartWithFeed(null, getActivity(), feedId);
                reloadArticles();
            } else {
                getLoaderManager().restartLoader(0, null, ArticleListFragment.this);
            }

            if (!jobStatus[0]) {
                Toast.makeText(getActivity(), R.string.toast_error, Toast.LENGTH_SHORT).show();
            }
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // execute was given a String[], and the raw AsyncTask uses that array itself as its
            // varargs, so this cast succeeds.
            return markAndFindNextFeed((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((Boolean[]) o);
        }
    }

    /**
     * Takes {uri, selection, args} as built by the delete options and reports "OK" or "ERROR" as a
     * string.
     */
    private class DeleteArticlesTask extends AsyncTask {

        @Override
        protected String doInBackground(Object... params) {
            try {
                Uri uri = (Uri) params[0];
                String selection = (String) params[1];
                String selectionArgs[] = (String[]) params[2];
                getActivity().getContentResolver().delete(uri, selection, selectionArgs);
            } catch (Exception e) {
                return "ERROR";
            }
            return "OK";
        }

        protected void handleResult(String jobStatus) {
            super.onPostExecute(jobStatus);

            // Only a failure is shown to the user; a success is left to show through the list.
            if (jobStatus.equals("ERROR")) {
                Toast.makeText(getActivity(), R.string.toast_delete_error, Toast.LENGTH_SHORT).show();
            }
        }


        @Override
        protected void onPostExecute(Object o) {
            handleResult((String) o);
        }


    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals(getString(R.string.pref_key_cleanup_keep_keywords))) {
            needsReload = true;
        } else if (key.equals(getString(R.string.pref_key_cleanup_keep_enabled))) {
            needsReload = true;
            //Do a refresh without considering the cached publish date
            syncFeeds(true);
        }
    }
}
