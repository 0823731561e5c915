/*
 * Realm row holding the Firebase token state and the notification user id.
 */
package org.ixsadex.airforceleaders.model.vo;

import io.realm.RealmObject;

public class Settings extends RealmObject
{
    public String firebaseToken;
    public boolean firebaseTokenSet;
    public String notificationUserId;
}
