/*
 * On create and resume, applies the orientation stored in preferences, so a changed setting takes
 * effect when the user returns to an activity. It never stops dispatch.
 */
package com.bradebex.vcemobileandroid.widget.activity.callback;

import android.app.Activity;

import com.bradebex.vcemobileandroid.util.PreferencesAccessor;
import com.bradebex.vcemobileandroid.widget.activity.ActivityEventCallback;
import com.bradebex.vcemobileandroid.widget.activity.ActivityEventType;

public class SetScreenOrientationCallback implements ActivityEventCallback {
    @Override
    public boolean handleEvent(Activity activity, ActivityEventType eventType) {
        if (eventType == ActivityEventType.OnCreate || eventType == ActivityEventType.OnResume) {
            activity.setRequestedOrientation(PreferencesAccessor.getScreenOrientation(activity));
        }

        return false;
    }
}
