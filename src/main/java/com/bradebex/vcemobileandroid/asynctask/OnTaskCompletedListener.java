/*
 * Receives a finished task's result plus any extra data it stored.
 */
package com.bradebex.vcemobileandroid.asynctask;

public interface OnTaskCompletedListener<T> {

    void onTaskCompleted(T taskResult, Object resultData);
}
