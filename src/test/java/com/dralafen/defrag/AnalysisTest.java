/*
 * Runs a first and a later analysis through home_activity on Robolectric, then checks the
 * resulting grid, the two places the sequence is saved, and the share arithmetic of Utils. Each
 * analysis test dismisses the first dialog with Later and settles the looper before reading the
 * blocks.
 */
package com.dralafen.defrag;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The analysis: the blocks it draws from the storage shares, and the sequence it saves and rebuilds. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {

    private static final long GB = 1L << 30;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstAnalysisFollowsTheSharesAndSavesTheSequence() {
        // a nearly full phone: 2% free
        Phone.disk(100 * GB, 2 * GB);
        home_activity a = Phone.launch();
        assertTrue(Phone.tap("Later"));
        Phone.settle(a);

        String blocks = Phone.blocks(a);
        // Each of the 100 blocks is one colour digit plus a comma, so the string is 200 characters
        // long.
        assertEquals(200, blocks.length());
        // Counts the 4s as the length lost when they are removed.
        int green = blocks.length() - blocks.replace("4", "").length();
        // Every directory reports 2 GB free of 100, so the free share is 2%, and the test expects
        // fewer than 10 green blocks.
        assertTrue("green blocks: " + green, green < 10);
        assertTrue(blocks.contains("1") && blocks.contains("2") && blocks.contains("3"));
        assertEquals(blocks, new SaveLoad(context).loadFile(context));
        assertEquals(blocks, prefs().getString("savedIntArray", null));
        assertEquals("Analysis complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laterAnalysisRebuildsTheSavedSequence() {
        // x is no colour, and the expected grid has 4 in its place; the missing blocks after the
        // sixth are filled with 4 up to 100.
        new SaveLoad(context).saveFile(context, "1,2,x,3,2,1,");
        home_activity a = Phone.launch();
        assertTrue(Phone.tap("Later"));
        Phone.settle(a);

        StringBuilder expected = new StringBuilder("1,2,4,3,2,1,");
        for (int i = 6; i < 100; i++)
            expected.append("4,");
        assertEquals(expected.toString(), Phone.blocks(a));
        assertEquals(expected.toString(), new SaveLoad(context).loadFile(context));
    }

    @Test
    public void sharesAreWholePercentagesOfAllStorage() {
        // The arguments are block count, free blocks and available blocks; Utils reads the
        // available count.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 40);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 50, 10, 10);
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 50, 0, 0);
        Utils.calculatePercentages();
        assertEquals(25, Utils.sFree);
        assertEquals(30, Utils.sApps);
        assertEquals(20, Utils.sMedia);

        // a phone that reports no sizes
        ShadowStatFs.reset();
        Utils.calculatePercentages();
        assertEquals(0, Utils.sFree + Utils.sApps + Utils.sMedia);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("CacheDefrag", Context.MODE_PRIVATE);
    }
}
