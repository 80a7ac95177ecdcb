/*
 * Loads the cleanup settings screen, binds the summary of its "cleanup" option, and sets the
 * activity title.
 */
package app.feed;

import android.os.Bundle;

import com.obvovia.rss.reader.R;

public class CleanupSettingsFragment extends BaseSettingsFragment {

    private void addCleanupPreferences() {
        addPreferencesFromResource(R.xml.pref_cleanup);
        bindSummary(findPreference("cleanup"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addCleanupPreferences();

        getActivity().setTitle(getString(R.string.settingsCleanup));
    }
}
