/*
 * Keeps one string, the colour sequence, in an app-private file: saveFile replaces the whole file
 * with its UTF-8 bytes, and loadFile reads it back in 1024-byte chunks. Neither method throws; a
 * failed save is only printed, and a failed load yields an empty string.
 */
package com.dralafen.defrag;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves and loads the colour sequence of the blocks in a private file of the app.
 */
public class SaveLoad {

    private static final String FILE_NAME = "sequence";

    /**
     * The context passed here is not kept; both methods take their own.
     */
    public SaveLoad(Context context) {
    }

    public void saveFile(Context context, String sequence) {
        try {
            FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            out.write(sequence.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Gives "" when nothing was saved yet.
    public String loadFile(Context context) {
        try {
            FileInputStream in = context.openFileInput(FILE_NAME);
            StringBuilder sequence = new StringBuilder();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0)
                sequence.append(new String(buffer, 0, read, "UTF-8"));
            in.close();
            return sequence.toString();
        } catch (IOException e) {
            return "";
        }
    }
}
