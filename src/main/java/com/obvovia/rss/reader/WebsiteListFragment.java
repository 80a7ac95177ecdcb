/*
 * Lists the stored websites from websitesUri through loader 2 and opens one when it is tapped.
 * Depending on a preference, it opens in the external browser or in WebViewActivity. A long press
 * offers delete and edit unless the application disables website editing. Deletes go through the
 * content resolver by id, and the loader supplies the refreshed cursor to the adapter.
 */
package com.obvovia.rss.reader;

import app.feed.AppPreferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.obvovia.rss.reader.db.MyContentProvider;

/**
 * Fragment that shows the list of websites.
 */
public class WebsiteListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onActivityCreated with no cursor; the loader callbacks swap cursors in and out.
     */
    private SimpleCursorAdapter adapter;

    /**
     * Asks for confirmation, then deletes one website addressed by appending its id to
     * websitesUri; the negative button closes the dialog and changes nothing.
     */
    private void confirmDeleteWebsite(final long id) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(getString(R.string.delete_website) + "?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delete the website
                        Uri uri = Uri.withAppendedPath(MyContentProvider.websitesUri, String.valueOf(id));
                        // The delete runs on the UI thread inside the click handler, unlike
                        // FeedListFragment's DeleteFeedTask.
                        getActivity().getContentResolver().delete(uri, null, null);
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
        alertDialog.show();
    }

    /**
     * Create a new instance of WebsiteListFragment.
     */
    static WebsiteListFragment newInstance() {
        return new WebsiteListFragment();
    }

    /**
     * Set a long click listener to show context menu.
     */
    private void setupItemLongClick() {
        // Editing is checked once, when the list is set up; when it is disabled no long-click
        // listener is installed, so long presses do nothing.
        RssReaderApplication ra = (RssReaderApplication)getActivity().getApplication();

        if (!ra.isWebsiteEditingDisabled()) {
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view,int position, final long id) {
                    //now show the dialog - alert box
                    String[] menu_items={getString(R.string.delete_website),
                            getString(R.string.edit_website)
                    };

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());


                    builder2.setItems(menu_items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int option) {
                            switch (option) {
                                case 0: //  Delete the website
                                    confirmDeleteWebsite(id);
                                    break;
                                case 1: //  Edit the website
                                    // EditWebsiteActivity gets the row id as the "_id" extra.
                                    Intent editWebsite = new Intent(getActivity(), EditWebsiteActivity.class);
                                    editWebsite.putExtra("_id", id);
                                    startActivity(editWebsite);
                                    break;
                            }
                        }
                    });

                    AlertDialog dialog2 = builder2.create();
                    dialog2.show();

                    // Returning true consumes the long press, so it is not also handled as a
                    // click.
                    return true;
                }
            });
        }
    }

    /***************** FRAGMENT STATE **************************************/

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list starts with no adapter; the real one is attached after the header is added.
        setListAdapter(null);

        View list_header = getActivity().getLayoutInflater().inflate(R.layout.list_item_website_header, getListView(), false);
        // The header is not selectable and shifts positions by one, which onListItemClick handles
        // by asking the list, not the adapter, for its item.
        getListView().addHeaderView(list_header, null, false);

        setupItemLongClick();

        // For the cursor adapter, specify which columns go into which views
        String[] fromColumns = {"name"};
        int[] toViews = {R.id.website_name};

        // Create an empty adapter we will use to display the loaded data.
        // We pass null for the cursor, then update it in onLoadFinished()
        adapter =
                new SimpleCursorAdapter(getActivity(),
                        R.layout.list_item_website, null,
                        fromColumns, toViews, 0);

        // The adapter starts with a null cursor and stays empty until onLoadFinished supplies one.
        getListView().setAdapter(adapter);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(2,null,this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Loader<Cursor> loader = null;

        switch(loaderId) {

            //Load the website list
            case 2:
                // A null projection, selection and sort order give every provider column, so the
                // url and name columns read on click are present along with name for the row text.
                loader = new CursorLoader(getActivity(), MyContentProvider.websitesUri,
                        null, null, null, null);
                break;
        }
        // Any id other than 2 returns null.
        return loader;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.website_list_fragment, null);
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // getItemAtPosition goes through the list's header-aware adapter, so position includes the
        // header and yields the cursor moved to the tapped row.
        Cursor item = (Cursor) l.getItemAtPosition(position);
        String url = item.getString(item.getColumnIndex("url"));
        String name = item.getString(item.getColumnIndex("name"));
        // When the external-browser preference is set, the url goes out as an ACTION_VIEW intent;
        // otherwise it opens in WebViewActivity.
        if (AppPreferences.isExternalBrowser(null, getActivity())) {
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            intent.putExtra("url", url);

            try {
                // Any failure to start the intent, such as no app handling it, is caught and shown
                // as a long toast.
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(),R.string.no_external_browser, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Intent webViewIntent = new Intent(getActivity(),
                    WebViewActivity.class);
            // WebViewActivity receives the url and the display name as extras.
            webViewIntent.putExtra("url", url);
            webViewIntent.putExtra("name", name);
            startActivity(webViewIntent);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's reference to the cursor when the loader is reset.
        adapter.swapCursor(null);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
