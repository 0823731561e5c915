/*
 * Stand-in for Realm's io.realm.RealmObject: Realm runs only on Android devices (native library)
 * and needs a build-time weaver that Maven lacks. Here a model object only remembers which
 * in-memory store holds it.
 */
package io.realm;

import java.util.List;

/**
 * Base of the app's model classes.
 */
public abstract class RealmObject {

    /** The store holding this object, set by Realm; transient so Gson leaves it alone. */
    transient List<RealmObject> store;

    /** Removes this object from the store that holds it. */
    public void deleteFromRealm() {
        if (store != null) {
            store.remove(this);
            store = null;
        }
    }
}
