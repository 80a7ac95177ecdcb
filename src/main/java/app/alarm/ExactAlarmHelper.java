/*
 * Asks the user to allow exact alarms and schedules the next background sync as a single exact
 * alarm. showExactAlarmDialog builds a dialog that cannot be cancelled, so it closes only through
 * one of its two buttons; when isMain is true, each button finishes with onBackPressed on the
 * activity. scheduleSync cancels any alarm it set before, then reads the sync mode and interval
 * from AppPreferences and sets one alarm that broadcasts to RssSyncStartServiceReceiver after that
 * many minutes.
 */
package app.alarm;

import app.feed.AppPreferences;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import com.obvovia.rss.reader.R;
import com.obvovia.rss.reader.service.alarmmanager.RssSyncStartServiceReceiver;

public abstract class ExactAlarmHelper {

	// Helper method to launch appropriate dialog for exact alarm support
	public static void showExactAlarmDialog(Activity activity, boolean isMain) {
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setMessage(activity.getString(R.string.alarmReqMsg));
		alertDialog.setCancelable(false);
		alertDialog.setTitle(activity.getString(R.string.alarmReqTitle));
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.back), (dialog, which) -> dismissDialog(activity, isMain, dialog, which));
		// The positive button opens the system screen for granting exact alarms to this package;
		// the dialog is not dismissed here.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), (dialog, which) -> openAlarmSettings(activity, isMain, dialog, which));
		alertDialog.show();
	}

	private static void dismissDialog(Activity activity, boolean isMain, DialogInterface dialog, int which) {
		dialog.dismiss();
		if (activity != null && isMain) {
			activity.onBackPressed();
		}
	}

	private static void openAlarmSettings(Activity activity, boolean isMain, DialogInterface dialog, int which) {
		if (activity != null) {
			activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName())));
			if (isMain) {
				activity.onBackPressed();
			}
		}
	}

	// Helper method to schedule sync depending on SDK level
	public static void scheduleSync(Context context) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same request code 0 and intent are used on every call, so FLAG_CANCEL_CURRENT
		// replaces the old PendingIntent and the cancel below removes any alarm a previous call
		// set, leaving at most one pending sync.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, RssSyncStartServiceReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
		if (mgr != null) {
			mgr.cancel(pi);
		}
		int mode = AppPreferences.getSyncMode(null, context);
		int currentInterval = AppPreferences.getSyncFrequency(null, context);
		// mode == -1 means no automatic sync
		if (mode != -1 && currentInterval > 0 && mgr != null) {
			// Minutes become milliseconds in int arithmetic, e.g. 30 gives 1,800,000.
			int intervalInMs = currentInterval * 60 * 1000;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalInMs, pi);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					// On Android 12 and later, nothing is scheduled unless exact alarms are
					// permitted, so sync stops until the user grants it, for example through
					// showExactAlarmDialog.
					if (mgr.canScheduleExactAlarms()) {
						mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalInMs, pi);
					}
				} else {
					mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalInMs, pi);
				}
			}
		}
	}
}
