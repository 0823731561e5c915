/*
 * Stand-in for Realm's io.realm.RealmConfiguration: Realm runs only on Android devices (native
 * library) and needs a build-time weaver that Maven lacks. Here a configuration only names the
 * in-memory store that the stand-in Realm opens.
 */
package io.realm;

/**
 * Names the in-memory store a {@link Realm} opens.
 */
public class RealmConfiguration {

    private final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    /** The store name, used by Realm as the key of its shared store. */
    String getName() {
        return name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** Nothing is migrated in memory, so this changes nothing. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        /** Nothing is written to disk, so the key (null is accepted) is not used. */
        public Builder encryptionKey(byte[] key) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
