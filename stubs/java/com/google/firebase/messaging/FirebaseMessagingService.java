/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService: Google's push service is
 * not served in a form that runs here. The service hands an intent with the action its manifest
 * intent filter names to onMessageReceived, and the base handling only logs.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Base of the app's messaging service.
 */
public class FirebaseMessagingService extends Service {
    private static final String TAG = "FirebaseMessaging";
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** Logs the message's data. */
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived " + message.getData());
    }

    /** A messaging event's extras become the RemoteMessage passed to onMessageReceived. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
