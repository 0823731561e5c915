/*
 * Stand-in for Fabric's io.fabric.sdk.android.Logger: Fabric is a crash-reporting service that is
 * not served here, so its logger writes to android.util.Log.
 */
package io.fabric.sdk.android;

import android.util.Log;

/**
 * Returned by {@link Fabric#getLogger()}.
 */
public class Logger {

    public void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
