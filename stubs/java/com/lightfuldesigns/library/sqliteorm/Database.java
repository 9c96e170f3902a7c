// Stand-in for the unavailable sqliteorm library: only what this app uses.
package com.lightfuldesigns.library.sqliteorm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.lightfuldesigns.library.sqliteorm.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One SQLite database per application. Its name, version and update handler come from the
 * {@code <application>} meta-data of the manifest:
 * {@code com.lightfuldesigns.library.sqliteorm.databaseName} (default "database.db"),
 * {@code com.lightfuldesigns.library.sqliteorm.databaseVersion} (default 1) and
 * {@code com.lightfuldesigns.library.sqliteorm.updateHandler} (a {@link DatabaseUpdateHandler}
 * class name, default none). Entity tables are made on the first use of each entity class, and
 * those of the classes listed in {@code com.lightfuldesigns.library.sqliteorm.entities} (comma
 * separated) as soon as the database is open, so raw SQL can name them.
 */
public class Database {
    static final String ID_COLUMN = "_id";

    private static final String META_DATA_PREFIX = "com.lightfuldesigns.library.sqliteorm.";
    private static final String META_DATA_NAME = META_DATA_PREFIX + "databaseName";
    private static final String META_DATA_VERSION = META_DATA_PREFIX + "databaseVersion";
    private static final String META_DATA_UPDATE_HANDLER = META_DATA_PREFIX + "updateHandler";
    private static final String META_DATA_ENTITIES = META_DATA_PREFIX + "entities";

    private static final String DEFAULT_NAME = "database.db";
    private static final int DEFAULT_VERSION = 1;

    private static Database sInstance;

    private final Context mAppContext;
    private final String mUpdateHandlerClassName;
    private String[] mEntityClassNames = new String[0];
    private final OpenHelper mHelper;
    private final Set<String> mPreparedTables = new HashSet<String>();
    private SQLiteDatabase mDatabase;
    /**
     * The context of the getInstance call that is opening the database, handed to the update
     * handler. It is only held while the database is being opened.
     */
    private Context mOpeningContext;

    @SuppressWarnings("deprecation")
    private Database(Context appContext) {
        mAppContext = appContext;

        String name = DEFAULT_NAME;
        int version = DEFAULT_VERSION;
        String updateHandlerClassName = null;

        Bundle metaData = readMetaData(appContext);
        if (metaData != null) {
            Object value = metaData.get(META_DATA_NAME);
            if (value != null) {
                name = value.toString();
            }
            value = metaData.get(META_DATA_VERSION);
            if (value instanceof Number) {
                version = ((Number) value).intValue();
            } else if (value != null) {
                version = Integer.parseInt(value.toString().trim());
            }
            value = metaData.get(META_DATA_UPDATE_HANDLER);
            if (value != null && value.toString().length() != 0) {
                updateHandlerClassName = value.toString();
            }
            value = metaData.get(META_DATA_ENTITIES);
            if (value != null) {
                mEntityClassNames = value.toString().split("\\s*,\\s*");
            }
        }

        mUpdateHandlerClassName = updateHandlerClassName;
        mHelper = new OpenHelper(appContext, name, version);
    }


    /**
     * Gets the database of the context's application, opening it if needed. When this call opens
     * a file older than the configured version, the update handler gets this {@code context}.
     *
     * @param context the context.
     * @return the database.
     */
    public static synchronized Database getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }

        // A new application (as in a new test) gets its own database rather than a stale one.
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new Database(appContext);
        }
        sInstance.open(context);
        for (String entityClassName : sInstance.mEntityClassNames) {
            try {
                Class<?> entityClass = Class.forName(entityClassName);
                sInstance.prepareTable(DatabaseEntity.getTableName(entityClass), DatabaseEntity.getColumnFields(entityClass));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Unknown entity class " + entityClassName, e);
            }
        }
        return sInstance;
    }


    /**
     * Same as {@link SQLiteDatabase#query(String, String[], String, String[], String, String, String)}.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return getSQLiteDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }


    synchronized SQLiteDatabase getSQLiteDatabase() {
        return mDatabase;
    }

    /**
     * Creates the entity's table if it is missing, and adds any of its columns that the table
     * lacks. Done once per table for this database.
     */
    synchronized void prepareTable(String table, List<Field> columnFields) {
        if (mPreparedTables.contains(table)) {
            return;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS `").append(table).append("` (`")
                .append(ID_COLUMN).append("` INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columnFields) {
            sql.append(", `").append(field.getAnnotation(Column.class).name()).append("` ")
                    .append(sqlType(field.getType()));
        }
        sql.append(")");
        mDatabase.execSQL(sql.toString());

        Set<String> existingColumns = new HashSet<String>();
        Cursor cursor = mDatabase.rawQuery("PRAGMA table_info(`" + table + "`)", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                existingColumns.add(cursor.getString(nameIndex).toLowerCase());
            }
        } finally {
            cursor.close();
        }

        for (Field field : columnFields) {
            String column = field.getAnnotation(Column.class).name();
            if (!existingColumns.contains(column.toLowerCase())) {
                mDatabase.execSQL("ALTER TABLE `" + table + "` ADD COLUMN `" + column + "` " + sqlType(field.getType()));
            }
        }

        mPreparedTables.add(table);
    }

    static String sqlType(Class<?> type) {
        if (type == String.class || type == char.class || type == Character.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        throw new IllegalArgumentException("Unsupported column type: " + type.getName());
    }


    private synchronized void open(Context context) {
        if (mDatabase != null && mDatabase.isOpen()) {
            return;
        }

        mPreparedTables.clear();
        mOpeningContext = context;
        try {
            mDatabase = mHelper.getWritableDatabase();
        } finally {
            mOpeningContext = null;
        }
    }

    private void runUpdateHandler(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (mUpdateHandlerClassName == null) {
            return;
        }

        DatabaseUpdateHandler handler;
        try {
            Class<?> handlerClass;
            try {
                handlerClass = Class.forName(mUpdateHandlerClassName, true, Database.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                handlerClass = Class.forName(mUpdateHandlerClassName, true, mAppContext.getClassLoader());
            }
            Constructor<?> constructor = handlerClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            handler = (DatabaseUpdateHandler) constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create database update handler " + mUpdateHandlerClassName, e);
        }

        Context context = mOpeningContext != null ? mOpeningContext : mAppContext;
        handler.update(context, db, oldVersion, newVersion);
    }

    private static Bundle readMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }


    private class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables are made when each entity class is first used.
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            runUpdateHandler(db, oldVersion, newVersion);
        }
    }
}
