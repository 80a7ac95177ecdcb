/*
 * Builds the app-level settings screen from the preference_app XML and adjusts it to the running
 * Android version. On Android 8 and later, onCreate removes the three new-message ringtone,
 * vibrate and light preferences. On Android 13 and later, when the notification permission has not
 * been granted, it shows a dialog that cannot be cancelled. Both of that dialog's buttons close
 * the screen with onBackPressed. The OK button first opens the system details page for this app,
 * where the user can grant the permission.
 */
package app.feed;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.obvovia.rss.reader.R;

public class AppSettingsFragment extends BaseSettingsFragment {

	private void addPreferences() {

		addPreferencesFromResource(R.xml.preference_app);
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {

		// The base onCreate runs before addPreferences, so the preference screen exists when the
		// XML is added and when the later removals run.
		super.onCreate(savedInstanceState);
		addPreferences();
		getActivity().setTitle(getString(R.string.app_settings));

		// These removals need the preferences to be on the screen already, so addPreferences must
		// run first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getPreferenceScreen().removePreference(findPreference(getString(R.string.notifications_new_message_ringtone)));
			getPreferenceScreen().removePreference(findPreference(getString(R.string.notifications_new_message_vibrate)));
			getPreferenceScreen().removePreference(findPreference(getString(R.string.notifications_new_message_light)));
		}

		// This runs on every onCreate, so the dialog comes back each time the screen opens until
		// the permission is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			showPermissionDialog();
		}
	}

	private void showPermissionDialog() {

		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setMessage(getString(R.string.notification_permission_is_required_to_show_notifications_in_the_background));
		// Without the cancel option the dialog can only close through a button, so every path out
		// of it goes through one of the two handlers below.
		alertDialog.setCancelable(false);
		alertDialog.setTitle(getString(R.string.notification_permission));
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialogInterface, i) -> dismissAndExit(dialogInterface, i));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialogInterface, i) -> openAppSettingsAndExit(dialogInterface, i));
		alertDialog.show();
	}

	private void openAppSettingsAndExit(DialogInterface dialogInterface, int i) {

		Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package" scheme with this app's package name points the details intent at this app
		// rather than at a general settings list.
		Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
		settingsIntent.setData(uri);
		startActivity(settingsIntent);

		// startActivity returns at once, so this screen is popped behind the settings page that
		// has just opened.
		if (getActivity() != null)
			getActivity().onBackPressed();
	}

	private void dismissAndExit(DialogInterface dialogInterface, int i) {

		dialogInterface.dismiss();

		if (getActivity() != null)
			getActivity().onBackPressed();
	}
}
