package app.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.opml.ui.OpmlExportController;
import app.opml.ui.OpmlImportController;

import com.obvovia.rss.reader.R;

public class BackupSettingsFragment extends BaseSettingsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_backup);
        getActivity().setTitle(getString(R.string.backup));

        findPreference("export_opml").setOnPreferenceClickListener(preference -> {
            new OpmlExportController(getActivity()).exportOpml();
            return true;
        });
        findPreference("import_opml").setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            startActivityForResult(intent, 1);
            return true;
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            new OpmlImportController(getActivity(), data.getData()).startImport();
        }
    }
}
