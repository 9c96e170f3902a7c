/*
 * Holds the one ExamFileReader shared across the app; get returns null until set is called, and
 * set(null) clears it.
 */
package com.bradebex.vcemobileandroid.singletone;

import com.bradebex.vcemobileandroid.examparser.ExamFileReader;

public final class CurrentExamFileReaderHolder
{
    private static CurrentExamFileReaderHolder sInstance = null;
    private ExamFileReader mReader;

    /**
     * Lazily creates the holder under the class lock, so only one instance is built.
     */
    public synchronized static CurrentExamFileReaderHolder getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new CurrentExamFileReaderHolder();
        }

        return sInstance;
    }

    private CurrentExamFileReaderHolder()
    {
        this.mReader = null;
    }

    public void set(ExamFileReader reader)
    {
        this.mReader = reader;
    }

    public ExamFileReader get()
    {
        return this.mReader;
    }
}
