package com.bradebex.vcemobileandroid.database.updatehandler;

/**
 * Both callbacks run on the thread of the Handler the worker posts through.
 */
public interface OnDatabaseUpdateHandlerWorkStatusChangedListener {
    /**
     * called from UI thread, when worker thread starts work (to show "Please wait" dialog)
     */
    public void onDatabaseUpdateHandlerWorkStarted();

    /**
     * called from UI thread, when thread finished work (to close "Please wait" dialog)
     */
    public void onDatabaseUpdateHandlerWorkCompleted();
}
