/*
 * Lets the user type a query, runs it through FeedSearcher off the main thread, and shows the
 * returned feeds in a list, where tapping a row or the manual-add button opens EditFeedActivity. A
 * search starts from the search button or the keyboard's search action. SearchTask shows a
 * cancelable progress dialog, fills the shared results field in the background, and then refreshes
 * the adapter on the main thread. The views, results list and adapter are all set up in
 * onCreateView, so a search only works once the view exists. The running task and its dialog are
 * kept in fields so that onDestroy can cancel and dismiss them.
 */
package com.obvovia.rss.reader;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ads.FeedSearcher;
import app.feed2.Feed;
import app.feed2.RowArrayAdapter;

import java.util.ArrayList;

public class FeedSearchFragment extends Fragment {

    private EditText queryField;
    private Button addManualButton;
    private Button searchButton;
    /**
     * Current search hits. The adapter is built over the initial empty list, and the background
     * search replaces this field with the searcher's list, which updateList then copies into the
     * adapter.
     */
    private ArrayList results;
    private ProgressDialog progressDialog;
    private RowArrayAdapter adapter;

    /**
     * The most recently started search, kept so the dialog's cancel listener and onDestroy can
     * cancel it.
     */
    private SearchTask searchTask;
    private class SearchTask extends AsyncTask {

        String query;

        /**
         * The query is read where the task is built (the main thread, via startSearch), so the
         * background step never touches the EditText.
         */
        public SearchTask() {
            query = queryField.getText().toString();
        }

        /**
         * Runs on the background thread through doInBackground. The params array is ignored and
         * the query captured by the constructor is used instead. Any exception from the searcher
         * becomes the "ERROR" status rather than failing the task, and results then keeps its
         * previous value.
         */
        protected String search(String... params) {
            FeedSearcher searcher = new FeedSearcher();

            try {
                results = (ArrayList)searcher.search(query);
                return "OK";
            } catch (Exception e) {
                return "ERROR";
            }
        }
        /**
         * Runs on the main thread through onPostExecute. It sets the manual-add button's
         * visibility, dismisses the dialog, shows a toast only for "ERROR", and finally redraws
         * the list from results.
         */
        protected void showResult(String result) {
            super.onPostExecute(result);

            // When nothing was found, the user is offered manual entry of the feed; otherwise the
            // button is hidden.
            if (results == null || results.isEmpty()) {
                addManualButton.setVisibility(View.VISIBLE);
            } else {
                addManualButton.setVisibility(View.GONE);
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (result.equals("ERROR")) {
                Toast.makeText(getActivity(), R.string.find_error, Toast.LENGTH_LONG).show();
            }

            updateList();
        }
        protected void reportProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }
        /**
         * The task is a raw AsyncTask, so these overrides cast the Object arrays and results and
         * forward them to the typed helpers above. startSearch passes new String[]{""}, which
         * becomes the params array itself, so the String[] cast holds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return search((String[])params);
        }
        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    searchTask.cancel(true);
                }
            });

            progressDialog.setMessage(getString(R.string.searching));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
        @Override
        protected void onProgressUpdate(Object[] progress) {
            reportProgress((Integer[])progress);
        }
    }

    /**
     * With a feed, its name and url prefill the edit screen as the "name" and "url" extras; with
     * null (manual add), the screen starts without extras.
     */
    private void openEditFeed(Feed feed) {
        Intent i = new Intent(getActivity(), EditFeedActivity.class);
        if (feed != null) {
            i.putExtra("name", feed.getName());
            i.putExtra("url", feed.getUrl());
        }

        startActivity(i);
    }

    static FeedSearchFragment newInstance() {
        return new FeedSearchFragment();
    }

    /**
     * The token of the given view's window identifies which input to close; the null check covers
     * a missing input method service.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Each call builds a new task and overwrites searchTask, so only the latest task can be
     * cancelled from here.
     */
    protected void startSearch() {
        // Hide soft keyboard
        hideKeyboard(searchButton);

        searchTask = new SearchTask();
        searchTask.execute(new String[]{""});
    }

    /**
     * Replaces the adapter's contents with results and redraws the list; it must run on the main
     * thread, which showResult provides.
     */
    public void updateList() {
        adapter.clear();
        adapter.addAll(results);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View layout = inflater.inflate(R.layout.fragment_findfeed, null);

        addManualButton = layout.findViewById(R.id.addManualButton);
        addManualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditFeed(null);
            }
        });

        searchButton = layout.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearch();
            }
        });

        queryField = layout.findViewById(R.id.queryField);
        queryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action starts a search and is consumed; other actions
                // return false so their default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                }

                return false;
            }
        });

        // Starts empty so the list has an adapter before the first search.
        results = new ArrayList();

        adapter = new RowArrayAdapter(getActivity(), R.layout.viewholder_results, results);

        ListView list = layout.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                // The tapped row's Feed prefills the edit screen.
                openEditFeed((Feed) adapter.getItem(position));
            }
        });

        return layout;
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed here so it does not outlive the fragment's activity window, and
        // a running search is cancelled so its result never reaches the detached fragment.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (searchTask != null) {
            searchTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState ) {
        super.onViewCreated(view, savedInstanceState);

    }

}
