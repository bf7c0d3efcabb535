/*
 * Stand-in for Realm's configuration (see Realm.java): the in-memory store needs no file, schema
 * version or migration, so the builder only records the modules.
 */
package io.realm;

public class RealmConfiguration {

    private final Object[] modules;

    private RealmConfiguration(Object[] modules) {
        this.modules = modules;
    }

    public static class Builder {
        private Object[] modules = new Object[0];

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder modules(Object... modules) {
            this.modules = modules;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(modules);
        }
    }
}
