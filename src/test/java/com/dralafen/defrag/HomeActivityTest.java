/*
 * Checks what the first start shows before any choice, what each choice in the first dialog leads
 * to, and that back ends the activity.
 */
package com.dralafen.defrag;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the first dialog and back. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static final long GB = 1L << 30;

    @Test
    public void startShowsFirstDialogFreeSpaceAndNever() {
        Phone.disk(100 * GB, 50 * GB);
        home_activity a = Phone.launch();

        assertEquals("New app", shadowOf(Phone.dialog()).getTitle().toString());
        // 50% free less the 5% that the first indicator sets aside
        assertEquals("45%", a.tvFreeSpace.getText().toString());
        assertEquals("never", a.tvLastRun.getText().toString());
        // No blocks exist until the first dialog is answered.
        assertEquals("", Phone.blocks(a));
    }

    @Test
    public void neverAnalysesAndLaterStartsSkipTheDialog() {
        home_activity a = Phone.launch();
        // Never runs the analysis just as Later does, and, as the second launch shows, it stops
        // the dialog from coming back while the saved grid returns.
        assertTrue(Phone.tap("Never"));
        Phone.settle(a);
        assertEquals(200, Phone.blocks(a).length());
        assertEquals("Analysis complete", ShadowToast.getTextOfLatestToast());

        home_activity next = Phone.launch();
        assertNull(Phone.dialog());
        assertEquals(200, Phone.blocks(next).length());
    }

    @Test
    public void downloadOpensTheMarket() {
        home_activity a = Phone.launch();
        assertTrue(Phone.tap("Download"));
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Download opens another app's market page, and the analysis still runs after it.
        assertEquals("market://details?id=com.storage.clean", market.getDataString());
        Phone.settle(a);
        assertEquals(200, Phone.blocks(a).length());
    }

    @Test
    public void backFinishes() {
        // Built directly and without settling, since only the key handling is checked.
        home_activity a = Robolectric.buildActivity(home_activity.class).setup().get();
        // onKeyDown returns true for back, so the event counts as handled.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.isFinishing());
    }
}
