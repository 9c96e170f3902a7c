/*
 * Sets up BugSense with the API key from string resources each time an activity is created. It
 * never stops dispatch to later callbacks.
 */
package com.bradebex.vcemobileandroid.widget.activity.callback;

import android.app.Activity;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.widget.activity.ActivityEventCallback;
import com.bradebex.vcemobileandroid.widget.activity.ActivityEventType;
import com.bugsense.trace.BugSenseHandler;

public class SetBugSenseHandlerCallback implements ActivityEventCallback {
    @Override
    public boolean handleEvent(Activity activity, ActivityEventType eventType) {
        if (eventType == ActivityEventType.OnCreate) {
            // This runs for every activity created, not once per application.
            BugSenseHandler.setup(activity, activity.getString(R.string.bugSenseApiKey));
        }

        return false;
    }
}
