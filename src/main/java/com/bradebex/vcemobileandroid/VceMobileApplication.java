/*
 * Application subclass that, once it starts, listens for broadcasts saying external media was
 * unmounted or removed, and records this in a process-wide flag. Screens read the flag in onCreate
 * and skip building their views when it is set. Both flags are read and written through
 * synchronized accessors, so a value written on one thread is seen on the others.
 */
package com.bradebex.vcemobileandroid;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class VceMobileApplication extends Application {

    private boolean mWasStorageUnmounted = false;

    private boolean mSomeActivityFinishedBecauseMediaWasUnmounted = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Once the storage goes away, the screens that read exam files close as they come back.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: data URI, and a filter that declares no data scheme would
        // not match intents that carry data.
        filter.addDataScheme("file");
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only ever sets the flag to true; nothing in this class clears it again.
                setWasStorageUnmounted(true);
            }
        }, filter);
    }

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
