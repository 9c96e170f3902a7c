/*
 * Lower-cases each file name and checks it against every extension in the resource array, so
 * "Exam.VCE" passes when "vce" is listed. The directory argument is never read.
 */
package com.bradebex.vcemobileandroid.exam;

import android.content.Context;

import com.bradebex.vcemobileandroid.R;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts files whose name ends with one of the exam file extensions (R.array.examFileExtensions),
 * whatever their content, so that a picked file can still be reported as invalid or unsupported.
 */
public class ExamFilesFilter implements FilenameFilter {
    private final String[] mExtensions;

    public ExamFilesFilter(Context context) {
        mExtensions = context.getResources().getStringArray(R.array.examFileExtensions);
    }

    @Override
    public boolean accept(File file, String name) {
        for (String extension : mExtensions) {
            // The dot keeps a name that only ends in the same letters from matching; the names in
            // the array must be lower case, or no name can ever match them.
            if (name.toLowerCase().endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }
}
