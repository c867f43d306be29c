/*
 * Sums the block counts of the data, external and root partitions into whole-number shares, and
 * offers small conversions used by the screen. The static share fields keep their last computed
 * values until calculatePercentages is called again.
 */
package com.dralafen.defrag;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;
import android.util.TypedValue;

import java.util.Random;

/**
 * Storage figures and small helpers of the main screen.
 */
public class Utils {

    private static final float MB = 1024 * 1024;
    private static final Random random = new Random();

    // Whole percentages of all storage: free, used by apps (internal) and used by media
    // (external). The used share of the system partition is what remains.
    public static int sFree, sApps, sMedia;
    public static int sDifference;

    public static void calculatePercentages() {
        StatFs internal = new StatFs(Environment.getDataDirectory().getPath());
        StatFs external = new StatFs(Environment.getExternalStorageDirectory().getPath());
        StatFs system = new StatFs(Environment.getRootDirectory().getPath());

        // All three partitions count toward the total. With 100, 50 and 50 blocks (40, 10 and 0
        // free, equal block sizes), total is 200 and free is 50, giving sFree 25, sApps 30 and
        // sMedia 20; the MB scaling cancels out.
        float total = total(internal) + total(external) + total(system);
        float free = free(internal) + free(external) + free(system);

        // The int cast truncates. If every partition reports zero blocks, the float division is
        // 0/0, a NaN that the cast turns into 0.
        sFree = (int) (free / total * 100);
        sApps = (int) ((total(internal) - free(internal)) / total * 100);
        sMedia = (int) ((total(external) - free(external)) / total * 100);
    }

    public static float getInternalStorageSpace() {
        return total(new StatFs(Environment.getDataDirectory().getPath()));
    }

    public static float getInternalFreeSpace() {
        return free(new StatFs(Environment.getDataDirectory().getPath()));
    }

    private static float total(StatFs stat) {
        return stat.getBlockCountLong() * stat.getBlockSizeLong() / MB;
    }

    private static float free(StatFs stat) {
        // Counts only the blocks available to apps, not those reserved for the system.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / MB;
    }

    public static int dpToPx(Resources resources, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    // Both ends included.
    public static int getRandomIntBetween(int min, int max) {
        // For min 3 and max 5, nextInt(3) yields 0 to 2, so the result is 3 to 5; max must be at
        // least min.
        return min + random.nextInt(max - min + 1);
    }

    public static String[] getGeneralString(Context context) {
        return context.getResources().getStringArray(R.array.general_strings);
    }

    public static String[] getBarItemString() {
        String[] labels = new String[home_activity.NUMBER_OF_BARS];
        for (int i = 0; i < labels.length; i++)
            labels[i] = "block " + (i + 1);
        return labels;
    }
}
