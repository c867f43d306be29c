/*
 * Posts one reminder notification per start command when the reminder preference allows it, then
 * stops itself at once.
 */
package com.dralafen.defrag;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Started by the repeating alarm of home_activity: posts the reminder that a defrag is due, unless
 * the reminder is turned off in the settings, then stops.
 */
public class service extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent posts nothing, and the preference counts as on until the settings screen
        // stores false.
        if (intent != null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("reminder", true)) {
            // The same number serves as the pending intent's request code and as the notification
            // id, 99 when the extra is missing, so a repeat replaces the earlier notification.
            int id = intent.getIntExtra("cdf://", 99);
            PendingIntent contentIntent = PendingIntent.getActivity(this, id,
                    new Intent(this, home_activity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.reminder_text))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
        }
        stopSelf();
        // Not sticky: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
