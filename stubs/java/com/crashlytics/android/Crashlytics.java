/*
 * Stand-in for the Crashlytics crash-reporting library (com.crashlytics.android.Crashlytics),
 * which no registry serves: there is no reporting service here, so a logged exception goes to the
 * device log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }
}
