/*
 * Runs home_activity under Robolectric from the command line. main passes its arguments through a
 * system property to the single test, which feeds the host's root disk figures to Phone.disk,
 * launches the activity, replays each tap and settles after it. It then prints the screen's texts,
 * the grid by rows, any showing dialog, the latest toast and the started activities, and saves a
 * PNG of the window. A restart replaces the activity that later taps and the final print act on.
 */
package com.dralafen.defrag;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs home_activity on the stand-in phone (Robolectric), with this machine's disk
 * figures, performs the taps given on the command line and prints what the screen shows.
 * Taps: a dialog button by its text (Later, Never, Download, Yes, Rate, Close, Share), "grid" (the
 * blocks), "settings" (the menu item; the settings screen is shown, then left), "alarm" (fires the
 * scheduled reminder), "restart" (leaves the app and starts it again), "back".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // JUnitCore builds Start itself, so arguments can only reach the test through a property;
        // newlines separate the taps.
        System.setProperty("defrag.taps", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // The exit status is 0 only when the test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        File disk = new File("/");
        Phone.disk(disk.getTotalSpace(), disk.getUsableSpace());
        ActivityController<home_activity> controller = Robolectric.buildActivity(home_activity.class).setup();
        home_activity a = controller.get();
        Phone.settle(a);
        // With no arguments the property is empty, and split yields one empty string, which is
        // skipped.
        for (String tap : System.getProperty("defrag.taps", "").split("\n")) {
            if (tap.isEmpty())
                continue;
            System.out.println("> " + tap);
            if (tap.equals("grid"))
                a.llVertical.performClick();
            else if (tap.equals("restart")) {
                // The old activity is taken down first; the new one runs its start again and is
                // settled at the end of the loop.
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(home_activity.class).setup();
                a = controller.get();
            } else if (tap.equals("back"))
                a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
            else if (tap.equals("settings"))
                settings(a);
            else if (tap.equals("alarm"))
                alarm(a);
            else if (!Phone.tap(tap))
                System.out.println("  no such button");
            Phone.settle(a);
        }
        print(a);
    }

    private static void settings(home_activity a) {
        // clickMenuItem returns false when the item cannot be clicked.
        if (!shadowOf(a).clickMenuItem(R.id.menu_settings)) {
            System.out.println("  the settings item is hidden");
            return;
        }
        Intent intent = shadowOf(a).getNextStartedActivity();
        preference_activity settings = Robolectric.buildActivity(preference_activity.class, intent).setup().get();
        System.out.println("  settings screen:");
        texts(settings.getWindow().getDecorView(), "    ");
        settings.finish();
        // Delivers an OK result for the settings intent back to home_activity, as returning from
        // that screen would.
        shadowOf(a).receiveResult(intent, android.app.Activity.RESULT_OK, null);
    }

    private static void alarm(home_activity a) {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        if (alarm == null) {
            System.out.println("  no alarm is scheduled");
            return;
        }
        // Integer division gives whole days, 3 for the three-day interval.
        System.out.println("  alarm every " + alarm.getIntervalMs() / AlarmManager.INTERVAL_DAY + " days");
        // Lists every notification posted so far, including those from earlier firings.
        for (Notification n : Phone.fireAlarm(a))
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
    }

    private static void print(home_activity a) throws Exception {
        System.out.println("screen" + (a.isFinishing() ? " (finished)" : "") + ":");
        texts(a.findViewById(R.id.tContent), "  ");
        System.out.println("blocks:");
        String blocks = Phone.blocks(a).replace(",", "");
        // Prints NOC blocks per row; Math.min lets the last row be shorter when the count is not a
        // multiple of NOC.
        for (int i = 0; i < blocks.length(); i += home_activity.NOC)
            System.out.println("  " + blocks.substring(i, Math.min(i + home_activity.NOC, blocks.length())));
        AlertDialog d = Phone.dialog();
        if (d != null) {
            System.out.println("dialog:");
            texts(d.getWindow().getDecorView(), "  ");
        }
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        Intent started;
        // Drains the queue of started activities, so each one is printed once.
        while ((started = shadowOf(a).getNextStartedActivity()) != null)
            System.out.println("started: " + started.toUri(0));
        View root = a.getWindow().getDecorView();
        // Drawing yields real pixels because the class runs in native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The picture lands under target in the working directory and is overwritten on each run.
        File png = new File(System.getProperty("user.dir"), "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png);
    }

    // Prints each shown text of the view tree.
    private static void texts(View view, String indent) {
        // The whole subtree of a hidden view is skipped.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        // Buttons are TextViews, so their labels print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        // Children keep the same indent, so the output is flat.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), indent);
    }
}
