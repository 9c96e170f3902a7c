/*
 * Holds the current Exam for the whole app; get returns null until set is called, and each set
 * replaces the earlier exam.
 */
package com.bradebex.vcemobileandroid.singletone;

import com.bradebex.vcemobileandroid.database.Exam;

public final class CurrentExamHolder
{
    private static CurrentExamHolder sInstance = null;
    private Exam mExam;

    /**
     * Synchronized lazy creation of the one holder.
     */
    public synchronized static CurrentExamHolder getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new CurrentExamHolder();
        }

        return sInstance;
    }

    private CurrentExamHolder()
    {
        this.mExam = null;
    }

    public void set(Exam exam)
    {
        this.mExam = exam;
    }

    public Exam get()
    {
        return this.mExam;
    }
}
