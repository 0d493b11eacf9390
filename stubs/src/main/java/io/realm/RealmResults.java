// Stand-in for io.realm.RealmResults (Realm Java): the objects a query found, as they were when
// it ran.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E extends RealmModel> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }
}
