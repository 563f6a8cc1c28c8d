/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which no reachable registry serves.
 * Only the members the app calls; no ad service is contacted.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in: the placeholder ads need no initialisation. */
public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
