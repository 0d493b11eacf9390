// Stand-in for io.realm.RealmQuery (Realm Java): filters one class's stored objects by field
// values.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmModel> {

    private final Class<E> clazz;
    private final List<E> matches = new ArrayList<>();

    @SuppressWarnings("unchecked")
    RealmQuery(Class<E> clazz, List<RealmModel> table) {
        this.clazz = clazz;
        for (RealmModel object : table)
            matches.add((E) object);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            for (int i = matches.size() - 1; i >= 0; i--)
                if (!Objects.equals(value, field.get(matches.get(i))))
                    matches.remove(i);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    public RealmResults<E> findAll() {
        // Gives a fixed copy of the matches in this stub, unlike Realm, whose RealmResults stay
        // live and follow later writes.
        return new RealmResults<>(matches);
    }

    public E findFirst() {
        return matches.isEmpty() ? null : matches.get(0);
    }
}
