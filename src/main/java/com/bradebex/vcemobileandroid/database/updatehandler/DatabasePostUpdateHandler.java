package com.bradebex.vcemobileandroid.database.updatehandler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.util.Pair;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.activity.ExamFilesActivity;
import com.bradebex.vcemobileandroid.examparser.ExamFileReader;
import com.bradebex.vcemobileandroid.util.FileSystemUtil;
import com.lightfuldesigns.library.sqliteorm.DatabaseUpdateHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs follow-up work after a schema upgrade; only the version 1 to 2 step does anything here.
 */
public class DatabasePostUpdateHandler implements DatabaseUpdateHandler {

    @Override
    public void update(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a direct 1 to 2 step matches, so any other pair of versions does nothing here.
        if(oldVersion == 1 && newVersion == 2) {
            // The context must be an ExamFilesActivity or the cast throws. new Handler() binds to
            // the calling thread's looper, so the callbacks run on whichever thread called update.
            // The work runs after update returns, so db must stay open until it finishes.
            new UpdateDatabaseFromVersion1To2Thread(context, (ExamFilesActivity)context, new Handler(), db).start();
        }
    }

    /**
     * Replaces stored MD5 values in exams.hash with the custom CRC of the matching exam file on
     * external storage.
     */
    static class UpdateDatabaseFromVersion1To2Thread extends Thread {

        final OnDatabaseUpdateHandlerWorkStatusChangedListener mListener;
        private final Context mContext;
        private final Handler mHandler;
        private final SQLiteDatabase mDatabase;

        /**
         * This thread fixes some issue that appears in version 1 of database structure
         * @param context
         * @param listener - will be notified when thread start work and finish (gives a possibility to show correspondent dialogs)
         * @param handler - handler which allows to execute code in UI thread
         * @param db - current database object
         */
        public UpdateDatabaseFromVersion1To2Thread(Context context, OnDatabaseUpdateHandlerWorkStatusChangedListener listener,
                                                   Handler handler, SQLiteDatabase db) {
            mContext = context;
            mListener = listener;
            mHandler = handler;
            mDatabase = db;
        }

        /**
         * Started is always posted before any work and Completed after it, unless something in
         * between throws.
         */
        @Override
        public void run() {
            // notify listener about thread start working
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDatabaseUpdateHandlerWorkStarted();
                }
            });
            // get all exam files hash from db (created with old crc algorithm)
            List<String> hashes = new ArrayList<String>();
            // Every exams row is read; only the hash column is used.
            Cursor cursor = mDatabase.query("exams", null, null, null, null, null, null);
            for(int i=0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                hashes.add(cursor.getString(cursor.getColumnIndex("hash")));
            }
            cursor.close();
            // listFiles returns null if the folder is missing or unreadable. Then no row changes,
            // but Completed is still posted. Only entries directly in the folder are checked, not
            // subfolders.
            File[] files = new File(Environment.getExternalStorageDirectory(), mContext.getString(R.string.vcemobileDir)).listFiles();
            if (files != null) {
                // recalculate hash for exam files which present in db
                List<File> examFiles = new ArrayList<File>();
                for (File file : files) {
                    if (new ExamFileReader(file.getAbsolutePath()).isValid()) {
                        examFiles.add(file);
                    }
                }
                // All hashes are computed before any row is written. Rows whose value matches no
                // present file keep their old value.
                List<Pair<String, String>> replacements = new ArrayList<Pair<String, String>>();
                for (File examFile : examFiles) {
                    String fileHash = FileSystemUtil.getMD5Hash(examFile);
                    if (hashes.indexOf(fileHash) != -1) {
                        replacements.add(new Pair<String, String>(fileHash, FileSystemUtil.getFileCustomCrc(examFile)));
                    }
                }
                for (Pair<String, String> versions : replacements) {
                    ContentValues values = new ContentValues();
                    values.put("hash", versions.second);
                    // Every row with this value is rewritten. If two files share an MD5, the
                    // second pair matches no row, since the first update already changed it.
                    mDatabase.update("exams", values, "`hash` = ?", new String[]{versions.first});
                }
            }
            // notify listener about thread finish work
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onDatabaseUpdateHandlerWorkCompleted();
                }
            });
        }
    }
}
