/*
 * Form for adding or editing a website's name and URL. An "_id" extra selects edit mode and loads
 * that row from the websites URI with the id appended. Without it the form starts empty in add
 * mode. Save, from the button or the Go key, requires both fields to be non-empty. It then inserts
 * or updates the row with the URL normalised and closes the form.
 */
package com.obvovia.rss.reader;

import app.feed.AppPreferences;
import theme.ThemeHelper;

import android.content.ContentValues;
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

public class EditWebsiteActivity extends AppCompatActivity {

	/**
	 * Long.MIN_VALUE, the default when the intent has no "_id", marks a new website.
	 */
	private long websiteId;
	private EditText urlField;
	private EditText nameField;

	private void insertWebsite() {
		ContentValues values = new ContentValues();
		values.put("name", this.nameField.getText().toString());
		values.put("url", normalizeUrl(this.urlField.getText().toString()));
		getContentResolver().insert(MyContentProvider.websitesUri, values);
	}

	private String normalizeUrl(String url) {
		String normalizedUrl = url.trim();
		if (!normalizedUrl.startsWith("http://") && !normalizedUrl.startsWith("https://")) {
			return "http://" + normalizedUrl;
		}
		return normalizedUrl;
	}

	private void setupEditorAction() {
		this.urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Go on the URL field takes the same path as Save; returning false leaves the key
				// unconsumed.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					goSaveButton(v);
				}
				return false;
			}
		});
	}

	private void updateWebsite() {
		Uri uri = Uri.withAppendedPath(MyContentProvider.websitesUri, String.valueOf(this.websiteId));
		ContentValues values = new ContentValues();
		values.put("name", this.nameField.getText().toString());
		values.put("url", normalizeUrl(this.urlField.getText().toString()));
		getContentResolver().update(uri, values, null, null);
	}

	private boolean validateInput() {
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
			if (this.websiteId == Long.MIN_VALUE) {
				insertWebsite();
			} else {
				updateWebsite();
			}
			Toast.makeText(this, R.string.message_saved_website, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.applyTheme(this, false);
		setContentView(R.layout.activity_edit_website);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.urlField = findViewById(R.id.websiteUrlField);
		this.nameField = findViewById(R.id.websiteNameField);
		setupEditorAction();
		this.websiteId = getIntent().getLongExtra("_id", Long.MIN_VALUE);
		if (this.websiteId != Long.MIN_VALUE) {
			setTitle(R.string.title_activity_edit_website);
			Uri uri = Uri.withAppendedPath(MyContentProvider.websitesUri, String.valueOf(this.websiteId));
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					this.urlField.setText(cursor.getString(cursor.getColumnIndex("url")));
					this.nameField.setText(cursor.getString(cursor.getColumnIndex("name")));
				}
				cursor.close();
				return;
			}
			// No row is expected when the cursor is null or empty; the fields then stay blank but
			// the form remains in edit mode.
			return;
		}
		setTitle(R.string.title_activity_add_website);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes the form without saving.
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
