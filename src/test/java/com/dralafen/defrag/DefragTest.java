/*
 * Drives the defrag by tapping the grid and confirming, then checks the sorted grid, the saved
 * sequence, and the completion dialog with its Rate, Share, Close and never-show-again choices. It
 * also checks when a later tap finds a defrag due. Each test first writes a saved sequence through
 * analysed, so the analysis rebuilds exactly that grid.
 */
package com.dralafen.defrag;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The defrag (a tap on the grid), when it is due, and the rate and share dialog after it. */
@RunWith(RobolectricTestRunner.class)
public class DefragTest {

    private static final long GB = 1L << 30;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defragSortsTheGridAndSavesWhatItShows() {
        // Head 1,3,2 and tail 3,1,2 surround 94 green blocks: six characters, padded to 194, plus
        // six makes 200.
        home_activity a = analysed("1,3,2,", "3,1,2,");
        defrag(a);

        // Sorting puts the red, blue and yellow pairs first in colour order, and the 94 greens
        // follow.
        StringBuilder sorted = new StringBuilder("1,1,2,2,3,3,");
        for (int i = 6; i < 100; i++)
            sorted.append("4,");
        assertEquals(sorted.toString(), Phone.blocks(a));
        assertEquals(sorted.toString(), new SaveLoad(context).loadFile(context));
        assertNotEquals("never", a.tvLastRun.getText().toString());
        assertEquals("Defrag complete", ((android.widget.TextView) a.findViewById(R.id.tvHint)).getText().toString());
        assertEquals("Defrag complete", shadowOf(Phone.dialog()).getTitle().toString());

        // no defrag is due now: the first tap already answers
        assertTrue(Phone.tap("Close"));
        a.llVertical.performClick();
        assertEquals("All good, no defrag needed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheAppsPage() {
        home_activity a = analysed("2,1,", "");
        defrag(a);
        assertTrue(Phone.tap("Rate"));
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.dralafen.defrag", market.getDataString());
    }

    @Test
    public void shareOffersTheMessagingApps() {
        ResolveInfo messenger = new ResolveInfo();
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "com.whatsapp";
        messenger.activityInfo.name = "com.whatsapp.ContactPicker";
        // Registers one app that answers plain-text sends, so the share intent can be aimed at its
        // package.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);
        home_activity a = analysed("2,1,", "");
        defrag(a);
        assertTrue(Phone.tap("Share"));

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a send intent limited to that package, carrying the text of
        // dialog_share_text.
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(context.getString(R.string.dialog_share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void neverShowAgainKeepsTheDialogAway() {
        Phone.disk(100 * GB, 50 * GB);
        home_activity a = analysed("2,1,", "");
        defrag(a);
        ((CheckBox) Phone.dialog().findViewById(R.id.cbNeverShowAgain)).setChecked(true);
        // Closing with the box ticked is what keeps the dialog away after the second defrag below.
        assertTrue(Phone.tap("Close"));

        // Free space drops from 50% to 20%, a 30-point move, so the second grid tap asks again and
        // the defrag runs.
        Phone.disk(100 * GB, 20 * GB);
        a = analysed(null, null);
        defrag(a);
        assertEquals("Defrag complete", ((android.widget.TextView) a.findViewById(R.id.tvHint)).getText().toString());
        assertNull(Phone.dialog());
    }

    @Test
    public void defragIsDueWhenTheFreeShareMovedOrTimePassed() {
        Phone.disk(100 * GB, 50 * GB);
        defrag(analysed("2,1,", ""));

        // five steps of 15 minutes, free share as it was
        analysedAgo(75);
        assertDue(false);
        // the free share moved by 11 points
        Phone.disk(100 * GB, 39 * GB);
        assertDue(true);
        // six steps
        Phone.disk(100 * GB, 50 * GB);
        analysedAgo(91);
        assertDue(true);
    }

    private void analysedAgo(int minutes) {
        // Backdates the analysis time kept in the CacheDefrag preferences; the product is formed
        // as a long.
        context.getSharedPreferences("CacheDefrag", Context.MODE_PRIVATE).edit()
                .putLong("analysed_at", System.currentTimeMillis() - minutes * 60 * 1000L).commit();
    }

    private void assertDue(boolean due) {
        home_activity a = analysed(null, null);
        a.llVertical.performClick();
        // A due defrag shows the confirmation dialog; one that is not due shows none.
        assertEquals(due, Phone.dialog() != null);
        // Dismisses the confirmation, so the next relaunch starts without a showing dialog.
        if (due)
            Phone.tap("Later");
    }

    /** Starts the app with the saved sequence given (head, green blocks, tail), or as it is, and analyses. */
    private home_activity analysed(String head, String tail) {
        // A null head keeps the sequence from the previous save.
        if (head != null) {
            StringBuilder sequence = new StringBuilder(head);
            // Pads with green blocks until head plus tail reaches 200 characters, that is 100
            // blocks; for head 2,1, and an empty tail, that is 98 greens.
            while (sequence.length() < 200 - tail.length())
                sequence.append("4,");
            new SaveLoad(context).saveFile(context, sequence + tail);
        }
        home_activity a = Phone.launch();
        assertTrue(Phone.tap("Later"));
        Phone.settle(a);
        return a;
    }

    private static void defrag(home_activity a) {
        a.llVertical.performClick();
        // Confirms with Yes, then waits for the rearrangement task to finish.
        assertTrue(Phone.tap("Yes"));
        Phone.settle(a);
    }
}
