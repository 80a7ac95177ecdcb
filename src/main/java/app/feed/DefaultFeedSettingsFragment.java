/*
 * Shows the default-feed settings screen. When the default feed changes, the new id is also saved
 * as the feed to start with, and then the usual summary update runs. Some entries are removed when
 * the application's isPoliceNewsApp() check is true.
 */
package app.feed;

import android.os.Bundle;

import androidx.preference.Preference;

import com.obvovia.rss.reader.R;
import com.obvovia.rss.reader.RssReaderApplication;

public class DefaultFeedSettingsFragment extends BaseSettingsFragment {

    private void addDefaultFeedPreferences() {
        addPreferencesFromResource(R.xml.pref_default_feed);
        Preference defaultFeed = findPreference("default_feed");
        // bindSummary must run first, because the next step reads back the summary listener that
        // it installs.
        bindSummary(defaultFeed);
        // A chosen default feed is also the feed to start with, until the footer moves on.
        Preference.OnPreferenceChangeListener summary = defaultFeed.getOnPreferenceChangeListener();
        defaultFeed.setOnPreferenceChangeListener((preference, value) -> {
            // The new value is parsed as a long before it is stored; a non-numeric value throws
            // NumberFormatException. The save happens before the summary update, whose true result
            // then lets the preference keep the value.
            AppPreferences.setStartWithFeed(null, getActivity(), Long.parseLong(value.toString()));
            return summary.onPreferenceChange(preference, value);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addDefaultFeedPreferences();
        getActivity().setTitle(getString(R.string.settingsDefaultFeed));

        // Each of the three keys must exist in pref_default_feed, because findPreference returns
        // null for a missing key.
        if (((RssReaderApplication)getActivity().getApplication()).isPoliceNewsApp()) {
            getPreferenceScreen().removePreference(findPreference("show_next_feed_when_marked_all_read"));
            getPreferenceScreen().removePreference(findPreference("show_images_in_list"));
            getPreferenceScreen().removePreference(findPreference("in_app_youtube_player"));
        }
    }
}
