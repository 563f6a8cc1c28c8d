/*
 * Stand-in for Google Analytics (play-services-analytics), which no reachable registry serves.
 * Only the members the app calls. Nothing leaves the device: a tracker writes each hit to
 * android.util.Log while the app has not opted out.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in: the analytics service, one per process. */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private boolean appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Hits never leave the device, so a dry run changes nothing. */
    public void setDryRun(boolean dryRun) {
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    boolean isAppOptOut() {
        return appOptOut;
    }

    /** The configuration resource is not read: the stand-in has nothing to configure. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }
}
