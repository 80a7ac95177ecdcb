/*
 * Wraps a Context to create the app's notification channel and assemble notifications whose tap
 * opens MainActivity with its parent back stack. On Android O and later the constructor registers
 * the channel, and the builder targets the same channel id. On older versions the builder instead
 * applies the vibration, light and sound preferences to each notification. The caller posts the
 * returned builder itself.
 */
package util;

import app.feed.AppPreferences;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.obvovia.rss.reader.MainActivity;
import com.obvovia.rss.reader.R;

public class NotificationHelper extends ContextWrapper {

    /**
     * Fetched on first use and cached after that.
     */
    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);
        // Channels exist only from API 26. Creating one again with the same id keeps the user's
        // settings for the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createChannel();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannel() {
        NotificationChannel channel = new NotificationChannel("Channel_Police_News", "Polisens RSS", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        getNotificationManager().createNotificationChannel(channel);
    }

    public NotificationManager getNotificationManager() {
        if (manager == null) manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return manager;
    }

    public NotificationCompat.Builder buildNotification(String title, String body) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "Channel_Police_News")
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setAutoCancel(true);
        // Before O there are no channels, so alerts go on each notification: vibrate waits 500 ms
        // then vibrates 1000 ms, and the blue light blinks 2000 ms on and 2000 ms off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (AppPreferences.isVibrateEnabled(prefs, getApplicationContext())) builder.setVibrate(new long[]{500, 1000});
            if (AppPreferences.isLightEnabled(prefs, getApplicationContext())) builder.setLights(Color.BLUE, 2000, 2000);
            if (AppPreferences.isSoundEnabled(prefs, getApplicationContext()))
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // FLAG_IMMUTABLE is required from API 31. With request code 0 and FLAG_UPDATE_CURRENT,
        // every notification shares one PendingIntent whose extras the latest call replaces.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // Returned unposted, so the caller can adjust it before notify().
        return builder;
    }

}
