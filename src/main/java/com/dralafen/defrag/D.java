package com.dralafen.defrag;

import java.util.ArrayList;

/**
 * The blocks of this run, in grid order. The rearrangement swaps them in place.
 */
public class D {

    private static ArrayList<B> allBars = new ArrayList<B>();

    public static void init() {
        allBars = new ArrayList<B>();
    }

    public static void addBarItem(B bi) {
        allBars.add(bi);
    }

    public static ArrayList<B> getAllBars() {
        return allBars;
    }
}
