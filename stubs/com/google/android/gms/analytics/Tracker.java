/*
 * Stand-in for Google Analytics (play-services-analytics), which no reachable registry serves.
 * Only the members the app calls. Nothing leaves the device: each hit is written to
 * android.util.Log while the app has not opted out.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Stand-in: sends hits built by HitBuilders. */
public class Tracker {
    static final String TAG = "Analytics";

    private final GoogleAnalytics analytics;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void send(Map<String, String> hit) {
        if (!analytics.isAppOptOut()) {
            Log.i(TAG, hit.toString());
        }
    }
}
