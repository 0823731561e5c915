/*
 * Carries the user id and Firebase token that registration sends to the backend.
 */
package org.ixsadex.airforceleaders.model.vo.notifications;

public class NotificationRegisterRequest {

    public String userId;
    public String firebaseRegistrationToken;
}
