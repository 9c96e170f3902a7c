/*
 * Tracks question-loading threads by question index and starts them. Each add drops finished
 * threads, stores the new one, then ranks priorities so the thread for the exam manager's current
 * question runs highest and the rest lowest.
 */
package com.bradebex.vcemobileandroid.singletone;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public final class LoadQuestionThreadsHolder
{
    private static LoadQuestionThreadsHolder sInstance = null;
    private final Map<Integer, Thread> mThreads;

    public synchronized static LoadQuestionThreadsHolder getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new LoadQuestionThreadsHolder();
        }

        return sInstance;
    }

    private LoadQuestionThreadsHolder()
    {
        this.mThreads = new HashMap<Integer, Thread>();
    }

    /**
     * Priorities are set before start, so the new thread begins at its rank; a second thread for
     * the same index replaces the first in the map, and the first is no longer tracked.
     */
    public void add(int questionIndex, Thread thread)
    {
        this.clearCompletedThreads();

        this.mThreads.put(questionIndex, thread);
        this.updateThreadsPriorities();
        thread.start();
    }

    private void clearCompletedThreads()
    {
        Iterator<Entry<Integer, Thread>> iter = this.mThreads.entrySet().iterator();

        while (iter.hasNext())
        {
            Thread thread = iter.next().getValue();

            if (!thread.isAlive())
            {
                iter.remove();
            }
        }
    }

    private void updateThreadsPriorities()
    {
        // Requires CurrentExamManagerHolder to hold a manager. With current index 3 and threads
        // for 2, 3 and 5, thread 3 gets priority 10 and threads 2 and 5 get 1.
        int currentQuestionIndex = CurrentExamManagerHolder.getInstance().get().getCurrentQuestionIndex();

        Iterator<Entry<Integer, Thread>> iter = this.mThreads.entrySet().iterator();

        while (iter.hasNext())
        {
            Entry<Integer, Thread> entry = iter.next();

            int questionIndex = entry.getKey();
            Thread thread = entry.getValue();

            boolean isCurrentQuestionThread = (questionIndex == currentQuestionIndex);

            thread.setPriority((isCurrentQuestionThread) ? Thread.MAX_PRIORITY : Thread.MIN_PRIORITY);
        }
    }
}
