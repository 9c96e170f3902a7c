/*
 * Base preference activity that forwards onCreate, onResume, onPause and user-interaction events
 * to its own callbacks manager before each superclass call. This gives preference screens the same
 * sleep, orientation, crash-reporting and storage handling as other activities. Each activity
 * object gets separate callback instances.
 */
package com.bradebex.vcemobileandroid.widget.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.bradebex.vcemobileandroid.VceMobileApplication;

/**
 * The base VCE Mobile preference activity.
 */
public class VceMobilePreferenceActivity extends SherlockPreferenceActivity {
    private final ActivityCallbacksManager mCallbacksManager = new ActivityCallbacksManager(this);

    @Override
    public void onUserInteraction() {
        mCallbacksManager.handleEvent(ActivityEventType.OnUserIteraction);
        super.onUserInteraction();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Dispatched before super.onCreate, so a finishing callback can end the activity before
        // its preferences are set up.
        mCallbacksManager.handleEvent(ActivityEventType.OnCreate);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        mCallbacksManager.handleEvent(ActivityEventType.OnPause);
        super.onPause();
    }

    @Override
    protected void onResume() {
        mCallbacksManager.handleEvent(ActivityEventType.OnResume);
        super.onResume();
    }

    public VceMobileApplication getVceMobileApplication() {
        // The cast throws ClassCastException unless the application class is VceMobileApplication.
        return (VceMobileApplication)getApplication();
    }
}
