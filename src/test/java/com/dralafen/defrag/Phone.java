package com.dralafen.defrag;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does with the stand-in phone: give it disk figures, start the app, let it run, tap a
 * dialog's button, fire the reminder alarm.
 */
class Phone {

    /**
     * Gives each directory that Utils measures the same figures, in blocks of
     * ShadowStatFs.BLOCK_SIZE.
     */
    static void disk(long totalBytes, long freeBytes) {
        int total = (int) (totalBytes / ShadowStatFs.BLOCK_SIZE), free = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        for (File dir : new File[]{Environment.getDataDirectory(), Environment.getExternalStorageDirectory(), Environment.getRootDirectory()})
            ShadowStatFs.registerStats(dir, total, free, free);
    }

    /** Starts the app as the launcher does and lets it run. */
    static home_activity launch() {
        home_activity a = Robolectric.buildActivity(home_activity.class).setup().get();
        settle(a);
        return a;
    }

    /** The colours of the grid's blocks, in order. */
    static String blocks(home_activity a) {
        StringBuilder colors = new StringBuilder();
        for (LinearLayout row : new LinearLayout[]{a.LinLayH1, a.LinLayH2, a.LinLayH3, a.LinLayH4, a.LinLayH5})
            for (int i = 0; i < row.getChildCount(); i++)
                colors.append(row.getChildAt(i).getTag()).append(",");
        return colors.toString();
    }

    /** Runs the main looper, its clock beside the real one, until the app's background tasks have finished. */
    static void settle(home_activity a) {
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (running(a.fc) || running(home_activity.analysisTask) || running(a.startRearangement));
    }

    private static boolean running(AsyncTask<?, ?, ?> task) {
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    /** Fires the alarm that the first start scheduled, as the phone would; gives the notifications then posted. */
    static List<Notification> fireAlarm(Context context) {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        Robolectric.buildService(service.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The dialog that is showing, or null. */
    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Taps the button of the showing dialog whose text is given; false when there is none. */
    static boolean tap(String text) {
        AlertDialog d = dialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button b = d == null ? null : d.getButton(which);
            if (b != null && b.getVisibility() == Button.VISIBLE && b.getText().toString().equalsIgnoreCase(text)) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }
}
