// Stand-in for Google Analytics: its collection server cannot be reached here, so trackers
// only log their hits. Only the members the app calls.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** xmlRes (the tracker's configuration) is ignored. */
    public Tracker newTracker(int xmlRes) {
        return new Tracker();
    }
}
