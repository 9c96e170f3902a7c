/*
 * Wraps a wake lock that keeps the screen on, possibly dimmed, between acquire and release.
 */
package com.bradebex.vcemobileandroid.util;

import android.content.Context;
import android.os.PowerManager;

public class ScreensaverLock
{
    private static final String WAKE_LOCK_TAG = "VceMobileScreensaverLock";

    private final PowerManager.WakeLock mLock;

    public ScreensaverLock(Context context)
    {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        // The hash code suffix gives each instance its own tag.
        this.mLock = powerManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK,
                ScreensaverLock.WAKE_LOCK_TAG.concat(String.valueOf(this.hashCode())));
        // Without reference counting, one release undoes any number of acquire calls.
        this.mLock.setReferenceCounted(false);
    }

    public void acquire()
    {
        this.mLock.acquire();
    }

    public void release()
    {
        // Releasing a lock that is not held throws, so the check lets release be called any number
        // of times.
        if (this.mLock.isHeld())
        {
            this.mLock.release();
        }
    }
}
