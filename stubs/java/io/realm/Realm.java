/*
 * Stand-in for Realm's io.realm.Realm: Realm runs only on Android devices (native library) and
 * needs a build-time weaver that Maven lacks. This keeps objects in memory, one store per
 * configuration name, shared by every instance opened on that name for the life of the process.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An open handle on the in-memory store of one configuration. Objects are live: queries return
 * the stored Java objects themselves, so field writes persist without any copying.
 */
public class Realm {

    /** Every store, keyed by configuration name. */
    private static final Map<String, List<RealmObject>> STORES = new HashMap<>();

    private final RealmConfiguration configuration;
    private final List<RealmObject> store;
    private boolean closed = false;
    private boolean autoRefresh = false;

    /**
     * Work run inside a write transaction by {@link #executeTransaction(Transaction)}.
     */
    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = storeFor(configuration.getName());
    }

    private static synchronized List<RealmObject> storeFor(String name) {
        List<RealmObject> store = STORES.get(name);
        if (store == null) {
            store = new ArrayList<>();
            STORES.put(name, store);
        }
        return store;
    }

    /** Nothing to load: the store lives in memory. */
    public static void init(Context context) {
    }

    /** Opens a new instance over the store shared by every instance of this configuration. */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration);
    }

    /** Empties the store of this configuration's name. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        storeFor(configuration.getName()).clear();
        return true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /** Makes an object with its no-arg constructor and stores it. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        add(object);
        return object;
    }

    /** Removes every stored object of the class. */
    public void delete(Class<? extends RealmObject> clazz) {
        Iterator<RealmObject> it = store.iterator();
        while (it.hasNext()) {
            RealmObject object = it.next();
            if (clazz.isInstance(object)) {
                it.remove();
                object.store = null;
            }
        }
    }

    /** Stores the given objects themselves (not copies) and returns them. */
    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            add(object);
            stored.add(object);
        }
        return stored;
    }

    private void add(RealmObject object) {
        store.add(object);
        object.store = store;
    }

    /** Writes go straight to the store, so a transaction has nothing to begin. */
    public void beginTransaction() {
    }

    /** Writes go straight to the store, so a transaction has nothing to commit. */
    public void commitTransaction() {
    }

    /** Runs the transaction between {@link #beginTransaction()} and {@link #commitTransaction()}. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    /** Marks this instance closed; the shared store and its objects stay. */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }
}
