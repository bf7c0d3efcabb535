/*
 * Stand-in for the Realm database runtime (not served for a desktop JVM): an in-memory store shared
 * by every instance in the process, one table per class keyed by its @PrimaryKey field. A transaction
 * that throws is rolled back; a committed one notifies the adapters (RealmBaseAdapter).
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    static final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();
    static final Set<Runnable> changeListeners = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static RealmConfiguration defaultConfiguration;

    /**
     * Does nothing in this stub, unlike Realm, which loads its native library and keeps the
     * context.
     */
    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.setDefaultConfiguration() first");
        }
        // A new instance on every call here, unlike Realm, which keeps one reference-counted
        // instance per thread and configuration.
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (tables) {
            Map<RealmObject, Object[]> values = new HashMap<>();
            Map<Class<?>, Map<Object, RealmObject>> rows = new HashMap<>();
            for (Map.Entry<Class<?>, Map<Object, RealmObject>> table : tables.entrySet()) {
                rows.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
                for (RealmObject row : table.getValue().values()) values.put(row, read(row));
            }
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                tables.clear();
                tables.putAll(rows);
                for (Map.Entry<RealmObject, Object[]> row : values.entrySet()) write(row.getKey(), row.getValue());
                throw e;
            }
        }
        List<Runnable> listeners;
        synchronized (changeListeners) {
            listeners = new ArrayList<>(changeListeners);
        }
        for (Runnable listener : listeners) listener.run();
    }

    /**
     * No open write transaction is required here, while Realm throws IllegalStateException when
     * createObject or copyToRealmOrUpdate runs outside one.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKey) {
        E object = newInstance(clazz);
        try {
            primaryKey(clazz).set(object, primaryKey);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return insert(object, false);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        E copy = newInstance((Class<E>) object.getClass());
        write(copy, read(object));
        return insert(copy, true);
    }

    /**
     * Closing does nothing here, unlike Realm, where a closed instance throws
     * IllegalStateException on later use.
     */
    @Override
    public void close() {
    }

    private static <E extends RealmObject> E insert(E object, boolean update) {
        synchronized (tables) {
            Map<Object, RealmObject> table = table(object.getClass());
            Object key = key(object);
            if (!update && table.containsKey(key)) {
                throw new IllegalArgumentException("Primary key value already exists: " + key);
            }
            table.put(key, object);
            return object;
        }
    }

    static Map<Object, RealmObject> table(Class<?> clazz) {
        Map<Object, RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(clazz, table);
        }
        return table;
    }

    static Object key(RealmObject object) {
        try {
            return primaryKey(object.getClass()).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field field(Class<?> clazz, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("Invalid field name: " + name, e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no @PrimaryKey");
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    private static Object[] read(RealmObject object) {
        List<Field> fields = fields(object.getClass());
        Object[] values = new Object[fields.size()];
        try {
            for (int i = 0; i < values.length; i++) values[i] = fields.get(i).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static void write(RealmObject object, Object[] values) {
        List<Field> fields = fields(object.getClass());
        try {
            for (int i = 0; i < values.length; i++) fields.get(i).set(object, values[i]);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
