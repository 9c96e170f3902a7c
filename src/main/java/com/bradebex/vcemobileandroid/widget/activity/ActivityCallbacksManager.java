/*
 * Creates one instance of each listed callback class by reflection and passes every activity event
 * to them in list order. Classes that do not directly implement ActivityEventCallback, or that
 * cannot be created with a no-argument constructor, are left out. Dispatch stops at the first
 * callback that returns true.
 */
package com.bradebex.vcemobileandroid.widget.activity;

import android.app.Activity;

import com.bradebex.vcemobileandroid.widget.activity.callback.FinishIfSdCardWasUnmountedHandlerCallback;
import com.bradebex.vcemobileandroid.widget.activity.callback.SetBugSenseHandlerCallback;
import com.bradebex.vcemobileandroid.widget.activity.callback.SetCrittercismHandlerCallback;
import com.bradebex.vcemobileandroid.widget.activity.callback.SetPreventSleepModeCallback;
import com.bradebex.vcemobileandroid.widget.activity.callback.SetScreenOrientationCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ActivityCallbacksManager {
    private final Activity mActivity;

    /**
     * Order matters: the first entry can return true and keep all later ones from seeing that
     * event.
     */
    private final Class<?>[] mCallbacksClasses = new Class[] {
            FinishIfSdCardWasUnmountedHandlerCallback.class,
            SetBugSenseHandlerCallback.class,
            SetCrittercismHandlerCallback.class,
            SetScreenOrientationCallback.class,
            SetPreventSleepModeCallback.class,
    };
    private final List<ActivityEventCallback> mCallbacks = new ArrayList<ActivityEventCallback>();

    public ActivityCallbacksManager(Activity activity) {
        this.mActivity = activity;

        for (Class<?> callbackClass : mCallbacksClasses) {
            // getInterfaces lists only interfaces the class declares itself, not ones it inherits
            // from a superclass.
            if (Arrays.asList(callbackClass.getInterfaces()).indexOf(ActivityEventCallback.class) != -1) {
                try {
                    // Instantiation errors are swallowed, so such a class silently gets no events.
                    mCallbacks.add((ActivityEventCallback)callbackClass.newInstance());

                } catch (IllegalAccessException ignore) {
                } catch (InstantiationException ignore) {
                }
            }
        }
    }

    public void handleEvent(ActivityEventType eventType) {
        for (ActivityEventCallback callback : mCallbacks) {
            if (callback.handleEvent(mActivity, eventType)) {
                break;
            }
        }
    }
}
