package com.obvovia.rss.reader;

import app.feed.AppPreferences;
import app.feed.AppSettingsFragment;
import app.feed.BackupSettingsFragment;
import app.feed.BaseSettingsFragment;
import app.feed.DefaultFeedSettingsFragment;
import app.feed.MainSettingsFragment;
import theme.ThemeHelper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Shows the main settings, or the screen named by the extra "fragment" (the key of its entry on
 * the main screen). A change of theme recreates the screen in the new theme.
 */
public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * A screen that is only its XML: arguments "xml" and "title" are resource ids.
	 */
	public static class XmlSettingsFragment extends BaseSettingsFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(getArguments().getInt("xml"));
			getActivity().setTitle(getArguments().getInt("title"));
		}
	}

	private Fragment createFragment(String name) {
		if (name == null) {
			return new MainSettingsFragment();
		} else if (name.equals(getString(R.string.default_feed))) {
			return new DefaultFeedSettingsFragment();
		} else if (name.equals(getString(R.string.settingsBackup))) {
			return new BackupSettingsFragment();
		} else if (name.equals(getString(R.string.otherSettings))) {
			return new AppSettingsFragment();
		}
		Bundle args = new Bundle();
		boolean privacy = name.equals(getString(R.string.settings_privacy));
		args.putInt("xml", privacy ? R.xml.pref_privacy : R.xml.pref_look_and_feel);
		args.putInt("title", privacy ? R.string.privacy : R.string.look_and_feel);
		Fragment fragment = new XmlSettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.applyTheme(this, ((RssReaderApplication) getApplication()).isNightModeEnabled(this));
		setContentView(R.layout.activity_settings);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.settings_container, createFragment(getIntent().getStringExtra("fragment"))).commit();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if (getString(R.string.prefsLocale).equals(key)) {
			ThemeHelper.recreateWithTheme(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		onBackPressed();
		return true;
	}

	@Override
	protected void onPause() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		AppPreferences.setAppVisible(null, this, false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppPreferences.setAppVisible(null, this, true);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}
}
