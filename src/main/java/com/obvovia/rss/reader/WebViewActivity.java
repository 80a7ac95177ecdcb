package com.obvovia.rss.reader;

import app.feed.AppPreferences;
import theme.ThemeHelper;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the website given by the extras "url" and "name" inside the app.
 */
public class WebViewActivity extends AppCompatActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.applyTheme(this, ((RssReaderApplication) getApplication()).isNightModeEnabled(this));
		setContentView(R.layout.activity_web_view);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getIntent().getStringExtra("name"));
		webView = findViewById(R.id.web);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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

	@Override
	protected void onResume() {
		super.onResume();
		AppPreferences.setAppVisible(null, this, true);
	}
}
