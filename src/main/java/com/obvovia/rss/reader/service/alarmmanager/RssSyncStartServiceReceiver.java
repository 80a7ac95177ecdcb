package com.obvovia.rss.reader.service.alarmmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvovia.rss.reader.service.RssSyncService;

/**
 * Receives the sync alarm set by ExactAlarmHelper and starts a sync of every feed.
 */
public class RssSyncStartServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, RssSyncService.class));
	}
}
