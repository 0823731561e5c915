/*
 * Stand-in for com.crashlytics.android.Crashlytics: Crashlytics is a crash-reporting service that
 * is not served here, so what it is given is written to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * The crash-reporting kit handed to Fabric.with.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    /** Writes the message to android.util.Log at the given priority. */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(msg));
    }

    /** Writes the throwable and its stack trace to android.util.Log as an error. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
