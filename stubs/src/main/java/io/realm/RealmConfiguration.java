// Stand-in for io.realm.RealmConfiguration (Realm Java): names the file, default.realm in the
// app's files dir (taken from Realm.init), that the Realm stand-in keeps its objects in.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final File file;
    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        file = builder.file;
        deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private final File file;
        private boolean deleteRealmIfMigrationNeeded;

        public Builder() {
            file = new File(Realm.applicationContext.getFilesDir(), "default.realm");
        }

        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
