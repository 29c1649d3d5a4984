package com.crashlytics.android;

import android.util.Log;

/**
 * Plain stand-in for the Crashlytics crash-report service, which is not served here: it only logs.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setUserName(String name) {
        Log.d(TAG, "setUserName:" + name);
    }
}
