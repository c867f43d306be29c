package com.dralafen.defrag;

import java.util.ArrayList;

/**
 * The blocks of this run, in grid order. The rearrangement swaps them in place.
 */
public class BarData {

    private static ArrayList<BarItem> allBars = new ArrayList<BarItem>();

    public static void init() {
        allBars = new ArrayList<BarItem>();
    }

    public static void addBarItem(BarItem bi) {
        allBars.add(bi);
    }

    public static ArrayList<BarItem> getAllBars() {
        return allBars;
    }
}
