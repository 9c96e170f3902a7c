package com.bradebex.vcemobileandroid;

import android.app.Application;

public class VceMobileApplication extends Application {

    /**
     * Both flags are shared by all activities. Synchronized accessors make a write from one thread
     * visible to reads from another.
     */
    private boolean mWasStorageUnmounted = false;

    private boolean mSomeActivityFinishedBecauseMediaWasUnmounted = false;

    public synchronized boolean wasStorageUnmounted() {
        return mWasStorageUnmounted;
    }

    public synchronized void setWasStorageUnmounted(boolean wasStorageUnmounted) {
        this.mWasStorageUnmounted = wasStorageUnmounted;
    }

    public synchronized boolean isSomeActivityFinishedBecauseMediaWasUnmounted() {
        return mSomeActivityFinishedBecauseMediaWasUnmounted;
    }

    public synchronized void setIsSomeActivityFinishedBecauseMediaWasUnmounted(boolean value) {
        mSomeActivityFinishedBecauseMediaWasUnmounted = value;
    }

}
