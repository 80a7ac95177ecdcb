package app.feed;

import android.os.Bundle;

import com.obvovia.rss.reader.R;
import com.obvovia.rss.reader.RssReaderApplication;

public class DefaultFeedSettingsFragment extends BaseSettingsFragment {

    private void addDefaultFeedPreferences() {
        addPreferencesFromResource(R.xml.pref_default_feed);
        bindSummary(findPreference("default_feed"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addDefaultFeedPreferences();
        getActivity().setTitle(getString(R.string.settingsDefaultFeed));

        // When isPoliceNewsApp() is true, these three entries are removed after the XML is loaded.
        // Every other build shows them.
        if (((RssReaderApplication)getActivity().getApplication()).isPoliceNewsApp()) {
            getPreferenceScreen().removePreference(findPreference("show_next_feed_when_marked_all_read"));
            getPreferenceScreen().removePreference(findPreference("show_images_in_list"));
            getPreferenceScreen().removePreference(findPreference("in_app_youtube_player"));
        }
    }
}
