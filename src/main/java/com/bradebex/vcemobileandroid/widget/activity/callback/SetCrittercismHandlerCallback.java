/*
 * Initializes Crittercism with the application context and the app id from string resources
 * whenever an activity is created. It always returns false, so later callbacks still run.
 */
package com.bradebex.vcemobileandroid.widget.activity.callback;

import android.app.Activity;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.widget.activity.ActivityEventCallback;
import com.bradebex.vcemobileandroid.widget.activity.ActivityEventType;
import com.crittercism.app.Crittercism;

public class SetCrittercismHandlerCallback implements ActivityEventCallback {
    @Override
    public boolean handleEvent(Activity activity, ActivityEventType eventType) {
        if (eventType == ActivityEventType.OnCreate) {
            Crittercism.init(activity.getApplicationContext(), activity.getString(R.string.crittercismAppId));
        }

        return false;
    }
}
