package com.obvovia.rss.reader.service;

import android.app.IntentService;
import android.content.Intent;

import app.alarm.ExactAlarmHelper;
import app.feed.AppPreferences;
import app.sync.FeedSyncer;

/**
 * Runs FeedSyncer on the service's worker thread, one request after another. Extra "_id" limits
 * the sync to one feed, extra "ignoreLatestPubDate" keeps items older than a feed's stored date.
 * Listeners get result 11 when a sync starts and -1 with "new_articles" when it ends.
 */
public class RssSyncService extends IntentService {

	public RssSyncService() {
		super("RssSyncService");
	}

	private void broadcast(int result, boolean newArticles) {
		Intent intent = new Intent(FeedSyncer.NOTIFICATION_TAG);
		intent.setPackage(getPackageName());
		intent.putExtra("result", result);
		intent.putExtra("new_articles", newArticles);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		broadcast(11, false);
		FeedSyncer syncer = new FeedSyncer();
		try {
			syncer.syncFeeds(this, intent.getStringExtra("_id"), intent.getBooleanExtra("ignoreLatestPubDate", false));
		} finally {
			AppPreferences.setRefresh(null, this, false);
			// The alarm fires once, so each sync sets the next one.
			ExactAlarmHelper.scheduleSync(this);
			broadcast(-1, syncer.hasNewItems);
		}
	}
}
