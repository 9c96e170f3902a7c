/*
 * Builds the entry list for one folder once, at construction: the enumerator's listing, with
 * directories first and then by name, keeping every directory and each plain file only when an
 * ExamFileReader opened on its path reports it valid.
 */
package com.bradebex.vcemobileandroid.exam;

import com.bradebex.vcemobileandroid.examparser.ExamFileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExamFilesHolder {
    private final List<File> mFiles = new ArrayList<>();


    public ExamFilesHolder(File rootDir) {
        enumFiles(rootDir);
    }

    private void enumFiles(File path) {
        File[] files = ExamFilesEnumerator.getInstance().getExamFiles(path);

        mFiles.clear();
        for (File file : files) {
            if (file.exists()) {
                if (file.isDirectory()) {
                    mFiles.add(file);
                } else {
                    ExamFileReader reader = new ExamFileReader(file.getAbsolutePath());
                    if (reader.isValid()) {
                        mFiles.add(file);
                    }
                }
            }
        }
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up here.
     */
    public List<File> getFiles() {
        return mFiles;
    }
}
