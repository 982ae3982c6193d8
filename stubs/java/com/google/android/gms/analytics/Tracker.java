// Stand-in for the Google Analytics Tracker: the collection server cannot be reached here,
// so send() only logs the hit with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new LinkedHashMap<>(hit);
        if (screenName != null) fields.put("screenName", screenName);
        Log.i(TAG, "hit (stand-in, not sent): " + fields);
    }
}
