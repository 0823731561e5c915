package org.ixsadex.airforceleaders.model.vo;

import io.realm.RealmObject;

/**
 * Single-row realm object that RealmHelper.getViewPrefsCache creates on demand.
 */
public class ViewPrefsCache extends RealmObject
{
    public String lastMotivationalMessageId;
    public int selectedRootPage;

    // Accessors that Realm's weaver generates on a device build; the code calls them directly.

    public String realmGet$lastMotivationalMessageId()
    {
        return lastMotivationalMessageId;
    }

    public void realmSet$lastMotivationalMessageId(String value)
    {
        lastMotivationalMessageId = value;
    }

    public int realmGet$selectedRootPage()
    {
        return selectedRootPage;
    }

    public void realmSet$selectedRootPage(int value)
    {
        selectedRootPage = value;
    }
}
