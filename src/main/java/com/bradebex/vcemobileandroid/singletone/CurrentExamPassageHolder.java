/*
 * Holds the current ExamPassage app-wide; the value starts null, each set replaces it, and
 * set(null) clears it.
 */
package com.bradebex.vcemobileandroid.singletone;

import com.bradebex.vcemobileandroid.database.ExamPassage;

public final class CurrentExamPassageHolder
{
    private static CurrentExamPassageHolder sInstance = null;
    private ExamPassage mExamPassage;

    /**
     * Creates the holder on first use under the class lock, so all callers share one instance.
     */
    public synchronized static CurrentExamPassageHolder getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new CurrentExamPassageHolder();
        }

        return sInstance;
    }

    private CurrentExamPassageHolder()
    {
        this.mExamPassage = null;
    }

    public void set(ExamPassage examPassage)
    {
        this.mExamPassage = examPassage;
    }

    public ExamPassage get()
    {
        return this.mExamPassage;
    }
}
