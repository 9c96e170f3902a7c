/*
 * A callback returns true to stop later callbacks from handling the same event.
 */
package com.bradebex.vcemobileandroid.widget.activity;

import android.app.Activity;

public interface ActivityEventCallback {
    public boolean handleEvent(Activity activity, ActivityEventType eventType);
}
