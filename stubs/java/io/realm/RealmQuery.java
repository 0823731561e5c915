/*
 * Stand-in for Realm's io.realm.RealmQuery: Realm runs only on Android devices (native library)
 * and needs a build-time weaver that Maven lacks. Here a query scans the in-memory store for
 * objects of one class.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the stored objects of one class, in the order they were stored.
 */
public class RealmQuery<E extends RealmObject> {

    private final List<RealmObject> store;
    private final Class<E> clazz;

    RealmQuery(List<RealmObject> store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    /** The first stored object of the class, or null if there is none. */
    public E findFirst() {
        for (RealmObject object : store) {
            if (clazz.isInstance(object)) {
                return clazz.cast(object);
            }
        }
        return null;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (RealmObject object : store) {
            if (clazz.isInstance(object)) {
                found.add(clazz.cast(object));
            }
        }
        return new RealmResults<>(found);
    }
}
