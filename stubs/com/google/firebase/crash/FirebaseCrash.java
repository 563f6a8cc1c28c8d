/*
 * Stand-in for Firebase Crash Reporting (firebase-crash), which no reachable registry serves.
 * Nothing leaves the device: a report is written to android.util.Log.
 */
package com.google.firebase.crash;

import android.util.Log;

/** Stand-in: reports a caught exception. */
public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void report(Throwable t) {
        Log.e(TAG, "Reported", t);
    }
}
