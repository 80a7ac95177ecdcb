/*
 * Builds the sync settings screen from the preference_sync XML and binds summaries for its three
 * preferences. The frequency preference is enabled only when the selected sync option is not the
 * first entry. This is checked once after loading and again on every change. On Android 12 and
 * later, a dialog from ExactAlarmHelper is shown whenever the app cannot schedule exact alarms.
 */
package app.feed;

import app.alarm.ExactAlarmHelper;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.obvovia.rss.reader.R;

public class SyncSettingsFragment extends BaseSettingsFragment {

	private ListPreference syncPref;
	private ListPreference frequencyPref;

	private void setupPreferences() {

		addPreferencesFromResource(R.xml.preference_sync);
		bindSummary(findPreference("sync_frequency"));
		bindSummary(findPreference("sync"));
		bindSummary(findPreference("sync_at_start"));

		syncPref = (ListPreference) findPreference("sync");
		frequencyPref = (ListPreference) findPreference("sync_frequency");

		syncPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				
				// When the value is not among the entries, findIndexOfValue returns -1. The
				// summary is then cleared and frequency stays enabled, because only index 0
				// disables it.
				String stringValue = value.toString();

				int index = syncPref.findIndexOfValue(stringValue);

				syncPref.setSummary(index >= 0 ? syncPref.getEntries()[index] : null);

				if (index == 0)
					frequencyPref.setEnabled(false);
				else
					frequencyPref.setEnabled(true);

				// Returning true lets the preference save the new value.
				return true;
			}
		});

		// A stored value that is missing or unknown gives -1 here, which leaves frequency disabled
		// until the user picks a sync option.
		frequencyPref.setEnabled(syncPref.findIndexOfValue(syncPref.getValue()) > 0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setupPreferences();

		getActivity().setTitle(getString(R.string.sync_settings));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

			AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
			// This check runs on every onCreate, so the dialog comes back each time the screen
			// opens until exact alarms are allowed.
			if (!alarmManager.canScheduleExactAlarms())
				ExactAlarmHelper.showExactAlarmDialog(getActivity(), true);
		}
	}
}
