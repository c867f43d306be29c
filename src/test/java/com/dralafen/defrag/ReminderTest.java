/*
 * Follows the reminder from the alarm scheduled on first start, to the service it starts, to the
 * notification that service posts, and shows the settings switch silencing it. Phone.fireAlarm
 * starts the service with the alarm's saved intent, as the alarm manager would.
 */
package com.dralafen.defrag;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reminder that the first start schedules, and the settings screen that turns it off. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theAlarmStartsTheServiceWhichPostsTheReminder() {
        home_activity a = Phone.launch();
        Phone.tap("Later");
        Phone.settle(a);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The alarm repeats every three days and targets the service class.
        assertEquals(3 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(service.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        List<Notification> posted = Phone.fireAlarm(context);
        // One firing posts exactly one notification.
        assertEquals(1, posted.size());
        assertEquals(context.getString(R.string.reminder_text), posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification would open home_activity.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(home_activity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void settingsTurnTheReminderOff() {
        home_activity a = Phone.launch();
        Phone.tap("Later");
        Phone.settle(a);

        // The settings menu item starts preference_activity, which is then built from that same
        // intent.
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(preference_activity.class.getName(), intent.getComponent().getClassName());
        preference_activity settings = Robolectric.buildActivity(preference_activity.class, intent).setup().get();
        // The test expects the first list row to be the reminder switch; one click flips it from
        // its default of on to off.
        settings.getListView().performItemClick(null, 0, 0);

        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("reminder", true));
        // With the preference false, the service posts nothing.
        assertTrue(Phone.fireAlarm(context).isEmpty());
    }
}
