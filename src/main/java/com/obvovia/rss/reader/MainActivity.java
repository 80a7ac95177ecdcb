package com.obvovia.rss.reader;

import app.ads.ConsentManager;
import app.ads2.AdParameters;
import app.alarm.ExactAlarmHelper;
import app.feed.AppPreferences;
import app.feed.MainActivityHolder;
import theme.ThemeHelper;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.service.RssSyncService;

import java.io.IOException;

/**
 * Launcher screen: the feed list in the drawer and the selected feed's articles, or the find-feed
 * and websites screens, in the content area.
 */
public class MainActivity extends InAppBillingActivity implements FeedListFragment.FeedSelectionListener {

	private DrawerLayout drawerLayout;
	private String appliedTheme;

	@Override
	void setPremium(boolean status) {
		AppPreferences.setPremiumPurchased(null, this, status);
		invalidateOptionsMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.applyTheme(this, ((RssReaderApplication) getApplication()).isNightModeEnabled(this));
		appliedTheme = AppPreferences.getTheme(null, this);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		drawerLayout = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);
		drawerLayout.addDrawerListener(toggle);
		toggle.syncState();

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.drawer_frame, FeedListFragment.newInstance()).commit();
			// The feed to start with, stored by the footer or the default feed setting, else the default feed.
			boolean startFeedStored = PreferenceManager.getDefaultSharedPreferences(this).contains("start_with_feed");
			onItemSelected(startFeedStored ? AppPreferences.getStartWithFeed(null, this) : AppPreferences.getDefaultFeed(null, this), false);
		}

		ConsentManager consentManager = new ConsentManager();
		consentManager.setListener(new MainActivityHolder(this));
		consentManager.checkConsent(this);
		startBillingConnection();

		if (AppPreferences.getSyncAtStart(null, this) == 1) {
			AppPreferences.setRefresh(null, this, true);
			startService(new Intent(this, RssSyncService.class));
		}
		ExactAlarmHelper.scheduleSync(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !getSystemService(AlarmManager.class).canScheduleExactAlarms()
				&& AppPreferences.isExactAlarmDialogPending(null, this)) {
			ExactAlarmHelper.showExactAlarmDialog(this, false);
			AppPreferences.setExactAlarmDialogPending(null, this, false);
		}
		loadAdParameters();
	}

	private void loadAdParameters() {
		new Thread(() -> {
			AdParameters adParameters = new AdParameters();
			try {
				adParameters.loadParameters(getPackageName());
				adParameters.applyInterstitialInterval(getApplicationContext());
			} catch (IOException e) {
				Log.w("MainActivity", "Ad parameters not loaded: " + e);
			}
		}).start();
	}

	/**
	 * Puts fragment (or, for the find-feed screen, the framework fragment searchFragment) in the
	 * content area in place of whatever it showed.
	 */
	private void showScreen(Fragment fragment, android.app.Fragment searchFragment, CharSequence title) {
		android.app.Fragment shownSearch = getFragmentManager().findFragmentById(R.id.content_frame);
		if (shownSearch != null) {
			getFragmentManager().beginTransaction().remove(shownSearch).commit();
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment != null) {
			transaction.replace(R.id.content_frame, fragment);
		} else if (shown != null) {
			transaction.remove(shown);
		}
		transaction.commit();
		if (searchFragment != null) {
			getFragmentManager().beginTransaction().add(R.id.content_frame, searchFragment).commit();
		}
		setTitle(title);
		drawerLayout.closeDrawers();
	}

	@Override
	public void onItemSelected(long id, boolean menuButtonClicked) {
		String title = getString(R.string.menu_starred);
		if (id != -1) {
			Cursor cursor = getContentResolver().query(Uri.withAppendedPath(MyContentProvider.feedsUri, String.valueOf(id)), null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				}
				cursor.close();
			}
		}
		showScreen(ArticleListFragment.newInstance(id), null, title);
	}

	private boolean isListShown() {
		return getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ArticleListFragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// The article list's entries show only with the list, the premium entry only until it is bought.
		boolean listShown = isListShown();
		for (int id : new int[]{R.id.action_search, R.id.action_show_all, R.id.mark_feed_as_read, R.id.action_refresh}) {
			menu.findItem(id).setVisible(listShown);
		}
		menu.findItem(R.id.action_premium).setVisible(!AppPreferences.isPremiumPurchased(null, this));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_find_feed) {
			showScreen(null, FeedSearchFragment.newInstance(), getString(R.string.find_feed));
		} else if (item.getItemId() == R.id.action_websites) {
			showScreen(WebsiteListFragment.newInstance(), null, getString(R.string.websites));
		} else if (item.getItemId() == R.id.action_add_website) {
			startActivity(new Intent(this, EditWebsiteActivity.class));
		} else if (item.getItemId() == R.id.action_premium) {
			launchPurchase(this);
		} else if (item.getItemId() == R.id.action_settings && !isListShown()) {
			// The article list opens the settings itself, to reload when they change.
			startActivity(new Intent(this, SettingsActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppPreferences.setAppVisible(null, this, true);
		// A theme chosen in the settings meanwhile takes effect here.
		if (!appliedTheme.equals(AppPreferences.getTheme(null, this))) {
			recreate();
		}
	}

	@Override
	protected void onPause() {
		AppPreferences.setAppVisible(null, this, false);
		super.onPause();
	}
}
