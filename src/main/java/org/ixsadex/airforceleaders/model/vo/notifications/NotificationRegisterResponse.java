/*
 * Carries the user id returned by registration, which gets saved in settings.
 */
package org.ixsadex.airforceleaders.model.vo.notifications;

public class NotificationRegisterResponse {
    public String userId;
}
