/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics: Google's analytics service is not
 * served in a form that runs here, so screen reports only become log lines.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Reports screens to android.util.Log.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.d(TAG, "setCurrentScreen " + screenName + " (" + screenClassOverride + ")");
    }
}
