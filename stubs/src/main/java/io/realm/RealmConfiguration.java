// Stand-in for io.realm.RealmConfiguration (Realm Java): names the file, default.realm in the
// app's files dir (taken from Realm.init), that the Realm stand-in keeps its objects in.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final File file = new File(Realm.applicationContext.getFilesDir(), "default.realm");

    public static class Builder {

        // The stand-in has no schema versions, so there is nothing to migrate.
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
