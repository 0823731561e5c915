/*
 * Realm row for view state: last motivational message id and selected root page.
 */
package org.ixsadex.airforceleaders.model.vo;

import io.realm.RealmObject;

public class ViewPrefsCache extends RealmObject
{
    public String lastMotivationalMessageId;
    public int selectedRootPage;
}
