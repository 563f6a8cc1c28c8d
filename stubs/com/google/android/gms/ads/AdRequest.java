/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which no reachable registry serves.
 * Only the members the app calls; no ad service is contacted.
 */
package com.google.android.gms.ads;

/** Stand-in: a request for one ad; it carries no targeting. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
