/*
 * Builds the exam files root from the external storage directory and a folder-name resource.
 * Nothing is created or checked here, so callers make the folder themselves, as the tests do with
 * mkdirs.
 */
package com.bradebex.vcemobileandroid.exam;

import android.content.Context;
import android.os.Environment;

import com.bradebex.vcemobileandroid.R;

import java.io.File;

/**
 * Knows where the exam files live: a folder named by R.string.vcemobileDir on external storage.
 */
public final class ExamFilesManager {

    /**
     * No instances; only the static method is used.
     */
    private ExamFilesManager() {
    }

    public static File getExamFilesRoot(Context context) {
        return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.vcemobileDir));
    }
}
