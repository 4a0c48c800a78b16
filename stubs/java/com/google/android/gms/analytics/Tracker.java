// Stand-in for the Google Analytics tracker: each hit is logged under the tag "GoogleAnalytics"
// and kept nowhere else; nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(params);
        hit.put("&tid", trackingId);
        Log.i("GoogleAnalytics", hit.toString());
    }
}
