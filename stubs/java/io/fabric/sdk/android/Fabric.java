/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric: Fabric is a crash-reporting service that is
 * not served here, so starting it only logs the kits and its logger writes to android.util.Log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Entry point of the crash-reporting kits.
 */
public class Fabric {
    private static final String TAG = "Fabric";
    private static final Logger LOGGER = new Logger();

    /** Logs which kits were given; nothing is started. */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d(TAG, "with " + kit.getClass().getName());
        }
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
