// Stand-in for io.realm.RealmModel (Realm Java): marks the classes the Realm stand-in stores.
package io.realm;

public interface RealmModel {
}
