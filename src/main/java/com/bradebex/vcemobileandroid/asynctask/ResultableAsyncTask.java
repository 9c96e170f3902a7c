/*
 * Base for tasks that report completion to an optional listener. Subclasses build their result in
 * doInBackground and may attach extra data with setResultData. They must call super.onPostExecute
 * so that the listener receives the result and that data on the UI thread.
 */
package com.bradebex.vcemobileandroid.asynctask;

import android.content.Context;
import android.os.AsyncTask;

public abstract class ResultableAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final Context mContext;
    protected volatile boolean mIOExceptionOccurred = false;
    private OnTaskCompletedListener<Result> mOnTaskCompletedListener = null;
    private Object mResultData = null;

    public ResultableAsyncTask(Context context) {
        mContext = context;
    }

    /**
     * Returns this so the listener can be set in the same expression that creates the task and
     * calls execute.
     */
    public ResultableAsyncTask<Params, Progress, Result> setOnTaskCompletedListener(OnTaskCompletedListener<Result> onTaskCompletedListener) {
        mOnTaskCompletedListener = onTaskCompletedListener;
        return this;
    }

    @Override
    protected Result doInBackground(Params... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (mOnTaskCompletedListener != null) {
            mOnTaskCompletedListener.onTaskCompleted(result, mResultData);
        }
    }

    protected Context getContext() {
        return mContext;
    }

    protected void setResultData(Object resultData) {
        mResultData = resultData;
    }
}
