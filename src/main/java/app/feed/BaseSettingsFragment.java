/*
 * A base preference fragment lets each settings screen show a preference's current value as its
 * summary. bindSummary attaches one shared static listener and then calls it directly with the
 * stored value, so the summary is correct before the user changes anything. After that, the
 * listener updates the summary on every change. For multi-select lists the summary is the set's
 * text, or the noFeedsSelected string. For single lists it is the chosen entry's label, and for
 * other preferences it is the raw value.
 */
package app.feed;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.obvovia.rss.reader.R;

import java.util.HashSet;
import java.util.Set;

public class BaseSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Left empty: subclasses add their screens in onCreate with addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    // shows the current value of a preference as its summary
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) preference;
                String stringValue;
                // A String arrives when bindSummary has already formatted the summary. A HashSet
                // arrives when the user changes the selection.
                if (value instanceof String) {
                    stringValue = value.toString();
                } else {
                    if (value instanceof HashSet) {
                        Set set = (HashSet) value;
                        if (set.size() == 0) {
                            stringValue = preference.getContext().getString(R.string.noFeedsSelected);
                        } else {
                            // If the set holds the noFeedsSelected entry, the summary shows only
                            // that text, even when other entries are also selected.
                            if (set.contains(preference.getContext().getString(R.string.noFeedsSelected))) {
                                stringValue = preference.getContext().getString(R.string.noFeedsSelected);
                            } else {
                                stringValue = set.toString();
                            }
                        }
                    } else {
                        // Any other value type, including null, clears the summary to an empty
                        // string.
                        stringValue = "";
                    }
                }

                multiSelectListPreference.setSummary(stringValue);

            } else if (preference instanceof ListPreference) {
                String stringValue = value.toString();
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                // If the value is not in the entry values, the index is -1 and the summary is
                // cleared. For example, values ["1","2"] with entries ["A","B"] and value "2" give
                // the summary "B".
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);

            } else {
                preference.setSummary(value.toString());
            }
            // Returning true lets the preference save the new value.
            return true;
        }
    };
    static void bindSummary(Preference preference) {
        // This replaces any listener already set. DefaultFeedSettingsFragment reads this listener
        // back and wraps it.
        preference.setOnPreferenceChangeListener(summaryListener);

        if (preference instanceof MultiSelectListPreference) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
            // A missing key reads as an empty set, which shows noFeedsSelected.
            java.util.Set<String> selectedValues = sp.getStringSet(preference.getKey(), new HashSet<>());

            String prefString = "";
            if (selectedValues.size() == 0) {
                prefString = preference.getContext().getString(R.string.noFeedsSelected);
            } else if (selectedValues.contains(preference.getContext().getString(R.string.noFeedsSelected))) {
                prefString = preference.getContext().getString(R.string.noFeedsSelected);
            } else {
                prefString = selectedValues.toString();
            }
            // A String is passed on purpose, so the listener uses it as-is instead of formatting
            // the set again.
            summaryListener.onPreferenceChange(preference, prefString);

        } else {
            // Other preferences are read with getString, with "" when missing. A key stored with a
            // non-string type would make this read throw ClassCastException.
            summaryListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
        }
    }
}
