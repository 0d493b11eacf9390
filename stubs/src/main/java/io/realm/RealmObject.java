// Stand-in for io.realm.RealmObject (Realm Java): base of the stored model classes.
package io.realm;

public abstract class RealmObject implements RealmModel {

    // Removes this object from its class's objects in the Realm stand-in.
    public final void deleteFromRealm() {
        Realm.table(getClass()).remove(this);
    }
}
