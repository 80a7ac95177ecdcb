/*
 * Builds the main settings screen. Two preferences get value summaries, and the entries for
 * sub-screens start SettingsActivity or SettingsLookAndFeelActivity, passing the entry's key
 * string as the "fragment" extra. Another entry opens the privacy policy page in a viewer app, and
 * an optional update entry shows the consent form and logs any error it reports. The update entry
 * is kept only under the condition checked at the end of onCreate.
 */
package app.feed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.Preference;

import com.obvovia.rss.reader.R;
import com.obvovia.rss.reader.RssReaderApplication;
import com.obvovia.rss.reader.SettingsActivity;
import com.obvovia.rss.reader.SettingsLookAndFeelActivity;

import app.consent.ConsentHelper;
import app.consent.ErrorInfo;

public class MainSettingsFragment extends BaseSettingsFragment {

    private static void logError(ErrorInfo errorInfo) {
        // The callback can pass null, for example when there is no error, so nothing is logged in
        // that case.
        if (errorInfo != null) {
            // Logs as a warning, tagged with this class's name, in the form "code: message".
            Log.w(MainSettingsFragment.class.getName(), String.format("%s: %s", errorInfo.getCode(), errorInfo.getMessage()));
        }
    }

    private boolean onUpdateClicked(Preference preference) {
        // The form is shown for the hosting activity, and its completion callback only logs any
        // error.
        ConsentHelper.showConsentForm(getActivity(), errorInfo -> logError(errorInfo));

        // Returning true marks the click as handled.
        return true;
    }

    private void addMainPreferences() {
        addPreferencesFromResource(R.xml.pref_main);
        // Both keys come from string resources and must match the keys in pref_main, or
        // findPreference returns null.
        bindSummary(findPreference(getString(R.string.prefsSelectedFeeds)));
        bindSummary(findPreference(getString(R.string.prefsLanguage)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addMainPreferences();

        // Each navigation entry starts a new activity instead of swapping fragments inside this
        // one, and sends its own key string as the "fragment" extra.
        findPreference(getString(R.string.uiSettings)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only this entry opens SettingsLookAndFeelActivity; the other sub-screens open
                // SettingsActivity.
                Intent intent = new Intent(getActivity(), SettingsLookAndFeelActivity.class);
                intent.putExtra("fragment", getString(R.string.uiSettings));
                startActivity(intent);
                return true;
            }
        });

        findPreference(getString(R.string.settings_privacy)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra("fragment", getString(R.string.settings_privacy));
                startActivity(intent);
                return true;
            }
        });

        findPreference(getString(R.string.settingsBackup)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra("fragment", getString(R.string.settingsBackup));
                startActivity(intent);
                return true;
            }
        });

        findPreference(getString(R.string.default_feed)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra("fragment", getString(R.string.default_feed));
                startActivity(intent);
                return true;
            }
        });

        findPreference(getActivity().getString(R.string.privacy_policy)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // An implicit ACTION_VIEW intent opens the page in whichever app handles the link.
                // If no such app exists, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("http://www.feedreader.example/privacy-policy.html"));
                startActivity(intent);
                return true;
            }
        });

        findPreference(getString(R.string.otherSettings)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra("fragment", getString(R.string.otherSettings));
                startActivity(intent);
                return true;
            }
        });

        // The update entry is kept only when night mode is off and privacy options are shown.
        // Otherwise it is removed from the screen rather than left without a click handler.
        Preference preference = findPreference(getString(R.string.updateSettings));
        // Because && short-circuits, the privacy setting is read only when night mode is off.
        if (!((RssReaderApplication) getActivity().getApplication()).isNightModeEnabled(getActivity()) &&
                AppPreferences.isPrivacyOptionsEnabled(null, getActivity()))
        {
            preference.setOnPreferenceClickListener(this::onUpdateClicked);
        } else {
            getPreferenceScreen().removePreference(preference);
        }
    }
}
