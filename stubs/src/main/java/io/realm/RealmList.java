// Stand-in for io.realm.RealmList (Realm Java): the list field of a stored object; its elements
// are kept inside that object in the Realm stand-in's file.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public void deleteFromRealm(int location) {
        remove(location);
    }

    public boolean deleteAllFromRealm() {
        boolean deleted = !isEmpty();
        clear();
        return deleted;
    }
}
