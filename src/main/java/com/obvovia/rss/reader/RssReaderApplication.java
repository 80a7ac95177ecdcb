package com.obvovia.rss.reader;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;

public class RssReaderApplication extends Application {

	/**
	 * This build is the general reader: the feed-list settings keep every entry.
	 */
	public boolean isPoliceNewsApp() {
		return false;
	}

	/**
	 * Websites can be edited and deleted from their list.
	 */
	public boolean isWebsiteEditingDisabled() {
		return false;
	}

	/**
	 * True when the system runs in night mode; the app then picks its dark styles and requests no
	 * ads or consent.
	 */
	public boolean isNightModeEnabled(Context context) {
		int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		return mode == Configuration.UI_MODE_NIGHT_YES;
	}

	public void cancelNotification(Context context, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(id);
		}
	}
}
