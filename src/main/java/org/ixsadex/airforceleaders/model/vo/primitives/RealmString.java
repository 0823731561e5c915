/*
 * Wraps one string in a RealmObject so Realm can store it.
 */
package org.ixsadex.airforceleaders.model.vo.primitives;

import io.realm.RealmObject;

public class RealmString extends RealmObject {

    /**
     * Realm needs this no-argument constructor.
     */
    public RealmString() {
    }

    public RealmString(String value) {
        this.value = value;
    }

    public String value;
}
