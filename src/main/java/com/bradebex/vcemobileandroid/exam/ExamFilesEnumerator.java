package com.bradebex.vcemobileandroid.exam;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ExamFilesEnumerator {

    private static ExamFilesEnumerator sInstance = null;

    protected ExamFilesEnumerator() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static ExamFilesEnumerator getInstance() {
        if (sInstance == null) {
            sInstance = new ExamFilesEnumerator();
        }
        return sInstance;
    }

    /**
     * Creates rootPath when it is missing, then lists its entries with directories first and names
     * in case-sensitive order.
     */
    public File[] getExamFiles(File rootPath) {
        if (!rootPath.exists()) {
            rootPath.mkdir();
        }
        // Arrays.asList is backed by this array, so sorting the list reorders the returned array
        // in place.
        File[] files = rootPath.listFiles();
        // sort directories and files
        Collections.sort(Arrays.asList(files), new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                if (file1.isDirectory() && !file2.isDirectory()) {
                    // If file1 is a directory and file2 is a file, put directory first.
                    return -1;
                } else if (!file1.isDirectory() && file2.isDirectory()) {
                    // If file2 is a directory and file1 is a file, put directory first.
                    return 1;
                } else {
                    // Otherwise sort alphabetically.
                    return file1.getName().compareTo(file2.getName());
                }
            }

        });
        return files;
    }
}
