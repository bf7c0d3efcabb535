/*
 * Stand-in for Realm's configuration (see Realm.java): the in-memory store needs no file, schema
 * version or migration, and its one schema holds every stored class.
 */
package io.realm;

public class RealmConfiguration {

    public static class Builder {
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder modules(Object... modules) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
