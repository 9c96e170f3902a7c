/*
 * On create or resume, ends the activity if the application reports that storage was unmounted,
 * unless it is the exam files or main screen. Before finishing, it records on the application that
 * an activity was closed for this reason. It returns true only in that case, which stops later
 * callbacks in the manager's list.
 */
package com.bradebex.vcemobileandroid.widget.activity.callback;

import android.app.Activity;

import com.bradebex.vcemobileandroid.VceMobileApplication;
import com.bradebex.vcemobileandroid.activity.ExamFilesActivity;
import com.bradebex.vcemobileandroid.activity.MainActivity;
import com.bradebex.vcemobileandroid.widget.activity.ActivityEventCallback;
import com.bradebex.vcemobileandroid.widget.activity.ActivityEventType;

public class FinishIfSdCardWasUnmountedHandlerCallback implements ActivityEventCallback {
    @Override
    public boolean handleEvent(Activity activity, ActivityEventType eventType) {
        if ((eventType == ActivityEventType.OnCreate || eventType == ActivityEventType.OnResume)
                && ((VceMobileApplication)activity.getApplication()).wasStorageUnmounted()
                && !(activity instanceof ExamFilesActivity)
                && !(activity instanceof MainActivity)) {

            ((VceMobileApplication)activity.getApplication()).setIsSomeActivityFinishedBecauseMediaWasUnmounted(true);
            activity.finish();
            // Returning true skips the remaining callbacks, so no lock, orientation or reporter
            // setup is done for an activity that is closing.
            return true;
        }

        return false;
    }
}
