/*
 * Form for adding or editing a feed's name and URL. onCreate reads "_id" from the intent; a
 * missing id means add mode, with the "url" and "name" extras used to prefill the fields.
 * Otherwise the feed row is read from the feeds URI with the id appended. Save, from the button or
 * the Go key on the URL field, requires both fields to be non-empty, then inserts or updates
 * through the content resolver and closes. A newly inserted feed also sets the refresh preference
 * and starts RssSyncService with the new row id.
 */
package com.obvovia.rss.reader;

import app.feed.AppPreferences;
import theme.ThemeHelper;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.service.RssSyncService;

public class EditFeedActivity extends AppCompatActivity {

	/**
	 * Long.MIN_VALUE, the default when the intent has no "_id", marks a new feed.
	 */
	private long feedId;
	private EditText urlField;
	private EditText nameField;

	private void insertFeed() {
		ContentValues values = new ContentValues();
		values.put("name", this.nameField.getText().toString());
		values.put("url", this.urlField.getText().toString());
		Uri uri = getContentResolver().insert(MyContentProvider.feedsUri, values);
		if (uri != null) {
			try {
				// The id is the second path segment of the returned URI; for a path of feeds/15
				// this is "15". Any failure here is swallowed, so the feed stays saved but no sync
				// starts.
				String id = uri.getPathSegments().get(1);
				AppPreferences.setRefresh(null, this, true);
				Intent service = new Intent(this, RssSyncService.class);
				service.putExtra("_id", id);
				startService(service);
			} catch (Exception ignored) {
			}
		}
		finish();
	}

	private void setupEditorAction() {
		this.urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Go on the URL field takes the same path as the Save button; returning false
				// leaves the key unconsumed.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					goSaveButton(v);
				}
				return false;
			}
		});
	}

	private void updateFeed() {
		Uri uri = Uri.withAppendedPath(MyContentProvider.feedsUri, String.valueOf(this.feedId));
		ContentValues values = new ContentValues();
		values.put("name", this.nameField.getText().toString());
		values.put("url", this.urlField.getText().toString());
		// No selection is passed; the id in the URI alone picks the row.
		getContentResolver().update(uri, values, null, null);
	}

	private boolean validateInput() {
		// Only emptiness is checked, so whitespace-only text passes and the URL's form is not
		// checked.
		if (nameField.getText().length() > 0 && urlField.getText().length() > 0) {
			return true;
		}
		Toast.makeText(this, R.string.input_validation_no_value, Toast.LENGTH_SHORT).show();
		return false;
	}

	public void goCancelButton(View v) {
		finish();
	}

	public void goSaveButton(View v) {
		if (validateInput()) {
			if (this.feedId == Long.MIN_VALUE) {
				insertFeed();
			} else {
				updateFeed();
			}
			Toast.makeText(this, R.string.message_saved, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.applyTheme(this, false);
		setContentView(R.layout.activity_edit_feed);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.urlField = findViewById(R.id.urlField);
		this.nameField = findViewById(R.id.nameField);
		setupEditorAction();
		this.feedId = getIntent().getLongExtra("_id", Long.MIN_VALUE);
		String urlExtra = getIntent().getStringExtra("url");
		String nameExtra = getIntent().getStringExtra("name");
		if (this.feedId != Long.MIN_VALUE) {
			setTitle(R.string.title_activity_edit_feed);
			Uri uri = Uri.withAppendedPath(MyContentProvider.feedsUri, String.valueOf(this.feedId));
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					this.urlField.setText(cursor.getString(cursor.getColumnIndex("url")));
					this.nameField.setText(cursor.getString(cursor.getColumnIndex("name")));
				}
				cursor.close();
				// Edit mode returns here, so the url and name extras are used only when adding; if
				// no row matches the id, both fields stay empty.
				return;
			}
			return;
		}
		setTitle(R.string.title_activity_add_feed);
		if (urlExtra != null && !urlExtra.isEmpty()) {
			urlField.setText(urlExtra);
		}
		if (nameExtra != null && !nameExtra.isEmpty()) {
			nameField.setText(nameExtra);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes the form without saving, like Cancel.
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		finish();
		return true;
	}

	@Override
	protected void onPause() {
		AppPreferences.setAppVisible(null, this, false);
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		AppPreferences.setAppVisible(null, this, true);
	}
}
