// Stand-in for the unavailable sqliteorm library: only what this app uses.
package com.lightfuldesigns.library.sqliteorm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Called when the database file is older than the configured version. The class is named by the
 * {@code com.lightfuldesigns.library.sqliteorm.updateHandler} meta-data and needs a no-argument
 * constructor.
 */
public interface DatabaseUpdateHandler {
    /**
     * @param context    the context given to the {@link Database#getInstance(Context)} call that
     *                   opened the database.
     * @param db         the database being upgraded; it is never closed by the library.
     * @param oldVersion the version of the file.
     * @param newVersion the configured version.
     */
    void update(Context context, SQLiteDatabase db, int oldVersion, int newVersion);
}
