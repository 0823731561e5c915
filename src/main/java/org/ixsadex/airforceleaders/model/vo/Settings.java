package org.ixsadex.airforceleaders.model.vo;

import io.realm.RealmObject;

/**
 * Single-row realm object that RealmHelper.getSettings creates on first read.
 */
public class Settings extends RealmObject
{
    public String firebaseToken;
    public boolean firebaseTokenSet;
    public String notificationUserId;

    // Accessors that Realm's weaver generates on a device build; the code calls them directly.

    public String realmGet$firebaseToken()
    {
        return firebaseToken;
    }

    public void realmSet$firebaseToken(String value)
    {
        firebaseToken = value;
    }

    public boolean realmGet$firebaseTokenSet()
    {
        return firebaseTokenSet;
    }

    public void realmSet$firebaseTokenSet(boolean value)
    {
        firebaseTokenSet = value;
    }

    public String realmGet$notificationUserId()
    {
        return notificationUserId;
    }

    public void realmSet$notificationUserId(String value)
    {
        notificationUserId = value;
    }
}
