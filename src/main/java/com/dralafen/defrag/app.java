package com.dralafen.defrag;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the one analytics tracker of the app.
 */
public class app extends Application {

    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null)
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        return tracker;
    }
}
