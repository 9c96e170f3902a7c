// Stand-in for the unavailable sqliteorm library: only what this app uses.
package com.lightfuldesigns.library.sqliteorm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lightfuldesigns.library.sqliteorm.annotation.Column;
import com.lightfuldesigns.library.sqliteorm.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class of the stored objects. A subclass has a {@link Table} annotation, a constructor
 * taking a {@link Context}, and {@link Column} fields of type String, a primitive, a boxed
 * primitive or byte[]. Each row also has an {@code _id INTEGER PRIMARY KEY AUTOINCREMENT} column.
 */
public abstract class DatabaseEntity {
    private static final Map<Class<?>, List<Field>> sColumnFields = new ConcurrentHashMap<Class<?>, List<Field>>();

    private final Context mContext;
    /**
     * Row id, or 0 while the object is not stored.
     */
    private long mId;

    public DatabaseEntity(Context context) {
        mContext = context;
    }


    /**
     * Finds the objects of the given class that match the selection.
     *
     * @param context       the context.
     * @param type          the entity class.
     * @param selection     the WHERE clause without "WHERE", with ? for the arguments, or null for all rows.
     * @param selectionArgs the arguments, or null.
     * @param groupBy       the GROUP BY clause without "GROUP BY", or null.
     * @param orderBy       the ORDER BY clause without "ORDER BY", or null.
     * @return the found objects, maybe empty.
     */
    public static <T extends DatabaseEntity> List<T> find(Context context, Class<T> type, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        return query(context, type, selection, selectionArgs, groupBy, orderBy, null);
    }

    /**
     * Finds the first object of the given class that matches the selection.
     *
     * @return the object, or null if no row matches.
     */
    public static <T extends DatabaseEntity> T findFirst(Context context, Class<T> type, String selection, String[] selectionArgs) {
        List<T> entities = query(context, type, selection, selectionArgs, null, null, "1");
        return entities.isEmpty() ? null : entities.get(0);
    }

    /**
     * Finds the object of the given class by its id.
     *
     * @return the object, or null if there is no row with this id.
     */
    public static <T extends DatabaseEntity> T findById(Context context, Class<T> type, long id) {
        return findFirst(context, type, "`" + Database.ID_COLUMN + "` = ?", new String[]{String.valueOf(id)});
    }


    /**
     * Inserts the object when it is not stored yet, otherwise updates its row.
     */
    public void save() {
        SQLiteDatabase db = getDatabase();
        ContentValues values = toContentValues();

        if (mId != 0) {
            int updated = db.update(getTableName(getClass()), values, "`" + Database.ID_COLUMN + "` = ?", new String[]{String.valueOf(mId)});
            if (updated != 0) {
                return;
            }
            // The row was removed meanwhile: store it again under the same id.
            values.put(Database.ID_COLUMN, mId);
        }
        mId = db.insertOrThrow(getTableName(getClass()), null, values);
    }

    /**
     * Deletes the object's row. Afterwards the object counts as not stored.
     */
    public void delete() {
        if (mId == 0) {
            return;
        }
        getDatabase().delete(getTableName(getClass()), "`" + Database.ID_COLUMN + "` = ?", new String[]{String.valueOf(mId)});
        mId = 0;
    }

    /**
     * Gets the row id.
     *
     * @return the row id, or 0 if the object is not stored.
     */
    public long getId() {
        return mId;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Gets the open database, with this object's table ready.
     *
     * @return the database.
     */
    public SQLiteDatabase getDatabase() {
        return prepare(mContext, getClass()).getSQLiteDatabase();
    }


    private static <T extends DatabaseEntity> List<T> query(Context context, Class<T> type, String selection, String[] selectionArgs, String groupBy, String orderBy, String limit) {
        SQLiteDatabase db = prepare(context, type).getSQLiteDatabase();
        Cursor cursor = db.query(getTableName(type), null, selection, selectionArgs, groupBy, null, orderBy, limit);
        try {
            List<T> entities = new ArrayList<T>(cursor.getCount());
            while (cursor.moveToNext()) {
                entities.add(fromCursor(context, type, cursor));
            }
            return entities;
        } finally {
            cursor.close();
        }
    }

    private static Database prepare(Context context, Class<? extends DatabaseEntity> type) {
        Database database = Database.getInstance(context);
        database.prepareTable(getTableName(type), getColumnFields(type));
        return database;
    }

    private static <T extends DatabaseEntity> T fromCursor(Context context, Class<T> type, Cursor cursor) {
        T entity;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            entity = constructor.newInstance(context);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + type.getName() + " through its (Context) constructor", e);
        }

        ((DatabaseEntity) entity).mId = cursor.getLong(cursor.getColumnIndexOrThrow(Database.ID_COLUMN));

        for (Field field : getColumnFields(type)) {
            int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
            if (index == -1) {
                continue;
            }
            try {
                readField(entity, field, cursor, index);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot set field " + field, e);
            }
        }
        return entity;
    }

    private static void readField(Object entity, Field field, Cursor cursor, int index) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            // Primitive fields keep their default value.
            if (!type.isPrimitive()) {
                field.set(entity, null);
            }
            return;
        }

        if (type == String.class) {
            field.set(entity, cursor.getString(index));
        } else if (type == int.class || type == Integer.class) {
            field.set(entity, cursor.getInt(index));
        } else if (type == long.class || type == Long.class) {
            field.set(entity, cursor.getLong(index));
        } else if (type == short.class || type == Short.class) {
            field.set(entity, cursor.getShort(index));
        } else if (type == byte.class || type == Byte.class) {
            field.set(entity, (byte) cursor.getInt(index));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(entity, cursor.getLong(index) != 0);
        } else if (type == double.class || type == Double.class) {
            field.set(entity, cursor.getDouble(index));
        } else if (type == float.class || type == Float.class) {
            field.set(entity, cursor.getFloat(index));
        } else if (type == char.class || type == Character.class) {
            String value = cursor.getString(index);
            if (value.length() != 0) {
                field.set(entity, value.charAt(0));
            }
        } else if (type == byte[].class) {
            field.set(entity, cursor.getBlob(index));
        }
    }

    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        for (Field field : getColumnFields(getClass())) {
            String column = field.getAnnotation(Column.class).name();
            Object value;
            try {
                value = field.get(this);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read field " + field, e);
            }

            if (value == null) {
                values.putNull(column);
            } else if (value instanceof String) {
                values.put(column, (String) value);
            } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                values.put(column, ((Number) value).intValue());
            } else if (value instanceof Long) {
                values.put(column, (Long) value);
            } else if (value instanceof Boolean) {
                values.put(column, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(column, ((Number) value).doubleValue());
            } else if (value instanceof Character) {
                values.put(column, value.toString());
            } else if (value instanceof byte[]) {
                values.put(column, (byte[]) value);
            } else {
                throw new IllegalArgumentException("Unsupported column type: " + field);
            }
        }
        return values;
    }

    static String getTableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table annotation");
        }
        return table.name();
    }

    /**
     * Gets the @Column fields of the class and its superclasses, made accessible.
     */
    static List<Field> getColumnFields(Class<?> type) {
        List<Field> fields = sColumnFields.get(type);
        if (fields != null) {
            return fields;
        }

        fields = new ArrayList<Field>();
        for (Class<?> current = type; current != null && current != DatabaseEntity.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    // Checks the type now, so a bad field fails before any SQL runs.
                    Database.sqlType(field.getType());
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        fields = Collections.unmodifiableList(fields);
        sColumnFields.put(type, fields);
        return fields;
    }
}
