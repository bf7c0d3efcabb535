/*
 * Stand-in for Realm's query (see Realm.java): conditions on named fields of the stored objects,
 * evaluated over the in-memory table whenever the results are read.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean test(Object value);
    }

    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /**
     * Numbers are compared as longs, so 2.9 equals 2 here, while Realm compares floating-point
     * fields by their exact value.
     */
    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return add(fieldName, v -> v instanceof Number && value instanceof Number
                ? ((Number) v).longValue() == ((Number) value).longValue() : Objects.equals(v, value));
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return add(fieldName, v -> ((Number) v).longValue() > value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, v -> ((Number) v).longValue() >= value);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return add(fieldName, v -> ((Number) v).longValue() < value);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<>(this, Realm.field(clazz, fieldName), sortOrder);
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return evaluate().size();
    }

    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        List<E> rows = new ArrayList<>();
        synchronized (Realm.tables) {
            for (RealmObject row : Realm.table(clazz).values()) {
                if (matches(row)) rows.add((E) row);
            }
        }
        return rows;
    }

    private boolean matches(RealmObject row) {
        try {
            for (int i = 0; i < conditions.size(); i++) {
                if (!conditions.get(i).test(fields.get(i).get(row))) return false;
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private RealmQuery<E> add(String fieldName, Condition condition) {
        fields.add(Realm.field(clazz, fieldName));
        conditions.add(condition);
        return this;
    }
}
