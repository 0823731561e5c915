/*
 * Stand-in for Realm's io.realm.RealmList: Realm runs only on Android devices (native library)
 * and needs a build-time weaver that Maven lacks. Here it is a plain in-memory list.
 */
package io.realm;

import java.util.ArrayList;

/**
 * A list field of a model object.
 */
public class RealmList<E> extends ArrayList<E> {
}
