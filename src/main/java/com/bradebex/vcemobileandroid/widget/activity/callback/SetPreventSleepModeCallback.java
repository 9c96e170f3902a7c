/*
 * Keeps the screen awake while the prevent-sleep preference is on. The preference is re-read on
 * every event, and a ScreensaverLock is created the first time it is needed. The lock is acquired
 * on create, resume and each user interaction, and released on pause.
 */
package com.bradebex.vcemobileandroid.widget.activity.callback;

import android.app.Activity;

import com.bradebex.vcemobileandroid.util.PreferencesAccessor;
import com.bradebex.vcemobileandroid.util.ScreensaverLock;
import com.bradebex.vcemobileandroid.widget.activity.ActivityEventCallback;
import com.bradebex.vcemobileandroid.widget.activity.ActivityEventType;

public class SetPreventSleepModeCallback implements ActivityEventCallback {
    private boolean mPreventSleepMode;
    /**
     * Once created, it is kept even if the preference is later turned off, so a pause can still
     * release it.
     */
    private ScreensaverLock mScreensaverLock = null;

    @Override
    public boolean handleEvent(Activity activity, ActivityEventType eventType) {
        // Read on every event, so a setting changed in another screen takes effect on the next
        // event.
        readPreventSleepModePreference(activity);

        switch (eventType) {
            case OnCreate:
            case OnUserIteraction:
            case OnResume:
                if (mPreventSleepMode) {
                    mScreensaverLock.acquire();
                }
                break;

            case OnPause:
                // Releases whenever a lock exists, even after the preference was switched off, so
                // a lock acquired earlier can still be let go.
                if (mPreventSleepMode || mScreensaverLock != null) {
                    mScreensaverLock.release();
                }
                break;
        }

        return false;
    }

    private void readPreventSleepModePreference(Activity activity) {
        mPreventSleepMode = PreferencesAccessor.isPreventSleepModeEnabled(activity);
        if (mPreventSleepMode && mScreensaverLock == null) {
            mScreensaverLock = new ScreensaverLock(activity);
        }
    }
}
