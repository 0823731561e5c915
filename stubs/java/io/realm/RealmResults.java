/*
 * Stand-in for Realm's io.realm.RealmResults: Realm runs only on Android devices (native library)
 * and needs a build-time weaver that Maven lacks. Here it is a list of the objects a query
 * matched when it ran.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The objects found by {@link RealmQuery#findAll()}; they are the stored objects themselves.
 */
public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<E> found) {
        super(found);
    }
}
