/*
 * Stand-in for Realm's live results (see Realm.java): every read runs the query again, so a later
 * transaction shows in them; iteration goes over a snapshot, so rows may change while it runs.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final RealmQuery<E> query;
    private final Field sortField;
    private final Sort sortOrder;

    RealmResults(RealmQuery<E> query, Field sortField, Sort sortOrder) {
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    public E last() {
        List<E> rows = rows();
        if (rows.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return rows.get(rows.size() - 1);
    }

    /**
     * No write transaction is required here, unlike Realm, which throws IllegalStateException for
     * deleteAllFromRealm outside one.
     */
    public boolean deleteAllFromRealm() {
        List<E> rows = rows();
        synchronized (Realm.tables) {
            for (E row : rows) Realm.table(row.getClass()).remove(Realm.key(row));
        }
        return !rows.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private List<E> rows() {
        List<E> rows = query.evaluate();
        if (sortField != null) {
            Comparator<E> comparator = Comparator.comparing(row -> {
                try {
                    return (Comparable<Object>) sortField.get(row);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
            Collections.sort(rows, sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
        }
        return rows;
    }
}
