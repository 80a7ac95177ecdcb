/*
 * Shows the feed list from a content-provider cursor loaded through loader 1, with
 * FeedCursorViewBinder formatting each row, and lets the user open, mark, edit or delete a feed. A
 * plain click passes the row id to the hosting activity, which onAttach requires to implement
 * FeedSelectionListener. onDetach swaps in a no-op listener so later clicks do nothing. A long
 * click opens a bottom sheet whose actions either run MarkReadTask or DeleteFeedTask off the main
 * thread or start EditFeedActivity. Swipe-to-refresh sets the refresh preference and starts
 * RssSyncService. refreshReceiver is registered only between onResume and onPause, and turns the
 * spinner on or off from sync broadcasts.
 */
package com.obvovia.rss.reader;

import app.feed.AppPreferences;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.db.ItemTable;
import app.sync.FeedSyncer;
import theme.ThemeHelper;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.service.RssSyncService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FeedListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Callback/listener/controller interface. The Activity that hosts this
     * fragment must implement this interface in order to be notified of feed
     * selection.
     */
    public interface FeedSelectionListener {
        /**
         * Called when an item of the feed list is clicked.
         *
         * @param id the id of the clicked list item.
         */
        public void onItemSelected(long id, boolean menuButtonClicked);
    }

    /**
     * Shared null object, so listener never has to be checked for null, whether before onAttach or
     * after onDetach.
     */
    private static FeedSelectionListener noopListener = new FeedSelectionListener() {

        @Override
        public void onItemSelected(long id, boolean menuButtonClicked) {
            // Does nothing, used as null-object.
        }
    };

    /**
     * Holds the host activity between onAttach and onDetach and noopListener otherwise;
     * onListItemClick calls it without a null check.
     */
    private FeedSelectionListener listener = noopListener;

    /**
     * Assigned in onCreateView, so it is null until the view exists; the receiver and onResume
     * check for that before touching it.
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * A {@link BroadcastReceiver} that starts or stops the refresh animation
     * according to the sync broadcasts.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored. A missing "result" reads as 0 and matches no
            // case, so the spinner is left as it is.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int result = bundle.getInt("result");
                switch (result) {
                    // A result of -1 stops the spinner and 11 starts it; any other value changes
                    // nothing.
                    case -1:
                        if(refreshLayout != null){
                          refreshLayout.setRefreshing(false);
                        }
                        break;
                    case 11:
                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(true);
                        }
                        break;
                }
            }
        }
    };

    private SimpleCursorAdapter adapter;

    /**
     * Deletes rows through the content resolver off the main thread. The raw AsyncTask takes
     * params in a fixed order: the Uri, then the selection String or null, then the selectionArgs
     * array or null, as confirmDeleteFeed builds them.
     */
    private class DeleteFeedTask extends AsyncTask {

        @Override
        protected String doInBackground(Object... params) {
            // Stays "ERROR" if anything in the try throws, whether a cast of a misordered
            // parameter or the delete itself; only a completed delete sets "OK".
            String result = "ERROR";
            try {
                Uri uri             = (Uri  )params[0];
                String selection    = (String)params[1];
                String selectionArgs[] = (String[])params[2];
                FragmentActivity activity = FeedListFragment.this.getActivity();
                activity.getContentResolver().delete(uri, selection, selectionArgs);
                result = "OK";
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * Only a failure is reported, as a short toast; a successful delete shows nothing here.
         */
        protected void showDeleteResult(String result) {
            super.onPostExecute(result);
            if (result.equals("ERROR")) {
                Toast.makeText(FeedListFragment.this.getActivity(),
                        R.string.feed_deletion_failed, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            // Because the task is raw, doInBackground's String arrives as Object and is cast back
            // before use.
            showDeleteResult((String)object);
        }
    }

    /**
     * Sets the read flag of a feed's items off the main thread. Params are the Boolean markRead,
     * the Long feed id and a String max pub date or null. The result array holds success and
     * markRead, so a failure toast can name the right action.
     */
    private class MarkReadTask extends AsyncTask {

        @Override
        protected Boolean[] doInBackground(Object... params) {
            // These casts run before the try, so the params must match this order and these types;
            // only the ItemTable call is guarded.
            Boolean markRead = (Boolean)  params[0];
            long feedId      = (Long)     params[1];
            String maxPubDate = (String)  params[2];

            // Starts as a failure and is replaced only when setReadFiltered returns without
            // throwing.
            Boolean[] result = new Boolean[]{false, markRead};
            try {
                ItemTable.setReadFiltered(getActivity(), markRead, feedId, maxPubDate, null);
                result = new Boolean[]{true, markRead};
            } catch (Exception e) {
            }
            return result;
        }

        protected void showMarkResult(Boolean[] result) {
            super.onPostExecute(result);
            // For example, {false, true} shows mark_read_failed, {false, false} shows
            // mark_unread_failed, and any result starting with true shows nothing.
            if (!result[0]) {
                String msg = FeedListFragment.this.getString(result[1] ?
                        R.string.mark_read_failed : R.string.mark_unread_failed);
                Toast.makeText(FeedListFragment.this.getActivity(), msg, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        protected void onPostExecute(Object object) {
            showMarkResult((Boolean[])object);
        }
    }

    /**
     * Formats the rows of the feed list. The unread count is only shown for
     * the row named {@code R.string.none} when it has unread items.
     */
    private class FeedCursorViewBinder implements SimpleCursorAdapter.ViewBinder {

        /**
         * Stored dates are parsed with the first pattern and shown with the second, both in
         * English locale, so month names do not depend on the device language.
         */
        SimpleDateFormat dateFormat        = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        DateFormat displayDateFormat = new SimpleDateFormat("dd MMM, HH:mm", Locale.ENGLISH);

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view.getId() == R.id.feed_name) {
                ((TextView) view).setText(cursor.getString(cursor
                        .getColumnIndexOrThrow("name")));
                return true;
            } else if(view.getId() == R.id.last_update) {
                 TextView textView = (TextView) view;
                 long feedID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                // Rows with a non-positive id show no last update date.
                 if(feedID <= 0) {
                     textView.setText("");
                     textView.setVisibility(View.GONE);
                 } else {
                     textView.setVisibility(View.VISIBLE);
                     String latestPubDate = cursor.getString(cursor
                             .getColumnIndexOrThrow("latest_pubdate"));
                     String prefix = getString(R.string.last_update) + ": ";
                     if (latestPubDate != null) {

                         try {
                             // On a parse failure latestPubDate keeps the raw stored string, which
                             // is then shown after the prefix unchanged.
                             Date date = dateFormat.parse(latestPubDate);
                             latestPubDate = displayDateFormat.format(date);
                         }
                         catch (ParseException e) {
                             Log.e("DATE PARSING", "Error parsing date..");
                         }

                         textView.setText(prefix + latestPubDate);
                     }
                     else
                     textView.setText(prefix);
                 }
                return true;
            } else if (view.getId() == R.id.count_unread) {
                // The text is cleared first because list rows are recycled and could still hold a
                // count from another row.
                TextView textView = (TextView) view;
                textView.setText("");
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                int count = cursor.getInt(cursor.getColumnIndexOrThrow("count_unread"));
                // The return value decides what shows. For the row whose name equals R.string.none
                // with a count of 3, this returns false, so the adapter binds the count and "3"
                // appears. Every other row returns true and stays blank.
                return !((name.equals(getString(R.string.none))) && (count > 0));
            }
            // Views not handled above fall back to default binding.
            return false;
        }
    }

    /**
     * Asks for confirmation, then deletes rows of itemsUri through DeleteFeedTask. Id 0 removes
     * every row, and any other id removes only rows whose feed_id matches it.
     */
    private void confirmDeleteFeed(final long id) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(getString(R.string.delete_feed) + "?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selection = "feed_id = ?";
                        if(id == 0) {
                            // With id 0 the selection and its args are both null, so the delete is
                            // not restricted by feed_id.
                            Object objects[] = new Object[]{MyContentProvider.itemsUri, null, null};
                            new DeleteFeedTask().execute(objects);
                        }
                        else {
                            String selectionArgs[] = new String[]{String.valueOf(id)};
                            Object objects[] = new Object[]{MyContentProvider.itemsUri, selection, selectionArgs};
                            new DeleteFeedTask().execute(objects);
                        }
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
        alertDialog.show();
    }

    private void markFeedRead(long id, BottomSheetDialog sheetDialog, View view) {
        // The null third element is passed on as the max pub date to ItemTable.setReadFiltered;
        // markFeedUnread differs only in the false flag.
        Object objects[] = new Object[]{true, id, null};
        new MarkReadTask().execute(objects);
        sheetDialog.dismiss();
    }

    private void markFeedUnread(long id, BottomSheetDialog sheetDialog, View view){
        Object objects[] = new Object[]{false, id, null};
        new MarkReadTask().execute(objects);
        sheetDialog.dismiss();
    }

    /**
     * The confirmation dialog opens before the sheet closes; nothing is deleted unless its
     * positive button is pressed.
     */
    private void deleteFeedFromSheet(long id, BottomSheetDialog sheetDialog, View view) {
        confirmDeleteFeed(id);
        sheetDialog.dismiss();
    }

    private void editFeedFromSheet(long id, BottomSheetDialog sheetDialog, View view) {
        startActivity(new Intent(getActivity(), EditFeedActivity.class).putExtra("_id", id));
        sheetDialog.dismiss();
    }

    private boolean showItemMenu(AdapterView<?> adapterView, View view, int position, final long id) {
        // A long press on a row whose id is -1 is consumed without opening a menu.
        if (id == -1) {
            return true;
        }
        View v = getLayoutInflater().inflate(R.layout.feeds_menu, null);
        BottomSheetDialog sheetDialog = new BottomSheetDialog(getActivity());
        sheetDialog.setContentView(v);
        TextView markRead    = v.findViewById(R.id.mark_all_as_read);
        TextView markUnread  = v.findViewById(R.id.mark_all_as_unread);
        TextView delete      = v.findViewById(R.id.delete);
        // With the secondary theme, the three action rows get black icon variants; otherwise the
        // layout's own icons stay.
        if(ThemeHelper.isSecondaryTheme()){
            markRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_all_black_24dp,0,0,0);
            markUnread.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_do_not_disturb_black_24dp,0,0,0);
            delete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_black_24dp,0,0,0);
        }
        // Each lambda captures id and sheetDialog, and every action dismisses the sheet itself
        // after starting its work.
        markRead.setOnClickListener(v1 -> markFeedRead(id, sheetDialog, v1));
        markUnread.setOnClickListener(v1 -> markFeedUnread(id, sheetDialog, v1));
        delete.setOnClickListener(v1 -> deleteFeedFromSheet(id, sheetDialog, v1));
        TextView edit = v.findViewById(R.id.edit);
        // The all row (0) is no stored feed to edit.
        edit.setVisibility(id == 0 ? View.GONE : View.VISIBLE);
        edit.setOnClickListener(v1 -> editFeedFromSheet(id, sheetDialog, v1));

        sheetDialog.show();

        return true;
    }

    /**
     * Create a new instance of FeedListFragment.
     */
    static FeedListFragment newInstance() {
        return new FeedListFragment();
    }

    /**
     * Set a long click listener to show context menu.
     */
    private void setupItemLongClick() {
      // showItemMenu always returns true, which consumes the long press, so it never also counts
      // as a click.
      getListView().setOnItemLongClickListener((adapterView, view, position, id)-> showItemMenu(adapterView,view,position,id));
    }

    /**
     * Turns the spinner on at once and stores the refresh flag, which onResume reads to restore
     * the spinner. It then starts RssSyncService, whose broadcasts reach refreshReceiver.
     */
    private void startSync(){
        if (!(refreshLayout.isRefreshing())) {
            refreshLayout.setRefreshing(true);
        }
        AppPreferences.setRefresh(null, getActivity(), true);
        Intent intent = new Intent(getActivity(), RssSyncService.class);
        getActivity().startService(intent);
    }

    /***************** FRAGMENT STATE **************************************/

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor, unlike changeCursor, does not close the old cursor; that stays with the
        // loader.
        adapter.swapCursor(cursor);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(null);
        View list_header = getActivity().getLayoutInflater().inflate(R.layout.list_item_feed_header, getListView(), false);
        // The header is added as not selectable, so it takes no clicks, and it shifts list
        // positions by one, which is why the handlers work from ids.
        getListView().addHeaderView(list_header, null, false);
        setupItemLongClick();

        // The three column names are matched by index to the three view ids, and each view passes
        // through FeedCursorViewBinder before any default binding.
        String[] uiBindFrom = { "count_unread", "name", "latest_pubdate"};
        int[] uiBindTo = { R.id.count_unread, R.id.feed_name,R.id.last_update };

        adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.list_item_feed, null, uiBindFrom,
                uiBindTo, 0);
        adapter.setViewBinder(new FeedCursorViewBinder());

        // Prepare the loaders. Either re-conect with an existing ones,
        // or start new ones.
        setListAdapter(adapter);
        // Loader id 1 must match the case in onCreateLoader, or no loader is created.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time when the host activity cannot receive selections.
        if (!(getActivity() instanceof FeedSelectionListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        listener = (FeedSelectionListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;

        switch (id) {
        // Load data for Feed name list
        case 1:
            // A null projection, selection and sort order return whatever columns and rows the
            // provider gives for unreadFeedsUri. The binder needs _id, name, latest_pubdate and
            // count_unread among them.
            loader = new CursorLoader(getActivity(),
                    MyContentProvider.unreadFeedsUri, null, null, null, null);
            break;
        }
        // Any id other than 1 returns null.
        return loader;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.feed_list_fragment, null);
        refreshLayout = view.findViewById(R.id.refresh_list);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.primary);
        // The spinner's end offset is 50 dp converted to pixels, so at a density of 2.0 it rests
        // 100 px from the top.
        refreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the departing activity so later clicks go nowhere.
        listener = noopListener;
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
        // Every plain click reports true as menuButtonClicked.
        listener.onItemSelected(id, true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two must stay paired.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onRefresh() {
        startSync();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        IntentFilter filter = new IntentFilter(FeedSyncer.NOTIFICATION_TAG);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(getActivity(), refreshReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Broadcasts sent while paused were missed, so the spinner is set from the stored refresh
        // flag instead.
        if (refreshLayout != null) {
            if(AppPreferences.isRefresh(prefs, getActivity())) {
                if (!refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(true);
                }
            } else if(refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
