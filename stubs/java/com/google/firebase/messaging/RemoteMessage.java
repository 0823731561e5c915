/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage: Google's push service is not served
 * in a form that runs here. A message holds the extras of the intent that delivered it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message built from a Bundle.
 */
public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** Every entry of the bundle, with its value as a string. */
    @SuppressWarnings("deprecation")
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            data.put(key, value == null ? null : value.toString());
        }
        return data;
    }
}
