package com.dralafen.defrag;

/**
 * One block of the grid: its colour (1 red, 2 blue, 3 yellow, 4 green) and the label shown while
 * it is scanned.
 */
public class BarItem {

    private int color;
    private String message;

    public BarItem(int color, String message) {
        this.color = color;
        this.message = message;
    }

    public int getColor() {
        return color;
    }

    public String getMessage() {
        return message;
    }
}
