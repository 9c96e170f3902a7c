/*
 * Holds the ExamManager of the current exam app-wide; get returns null until set is called.
 */
package com.bradebex.vcemobileandroid.singletone;

import com.bradebex.vcemobileandroid.exam.ExamManager;

public final class CurrentExamManagerHolder
{
    private static CurrentExamManagerHolder sInstance = null;
    private ExamManager mExamManager;

    public synchronized static CurrentExamManagerHolder getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new CurrentExamManagerHolder();
        }

        return sInstance;
    }

    private CurrentExamManagerHolder()
    {
        this.mExamManager = null;
    }

    public void set(ExamManager examManager)
    {
        this.mExamManager = examManager;
    }

    /**
     * LoadQuestionThreadsHolder reads the current question index through this, so a manager must
     * be set before question threads are added.
     */
    public ExamManager get()
    {
        return this.mExamManager;
    }
}
