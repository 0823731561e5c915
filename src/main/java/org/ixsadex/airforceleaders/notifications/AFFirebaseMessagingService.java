/*
 * Receives Firebase messages and passes each to the base class handler, adding no handling of its
 * own.
 */
package org.ixsadex.airforceleaders.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AFFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "AFFBMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
    }
}
