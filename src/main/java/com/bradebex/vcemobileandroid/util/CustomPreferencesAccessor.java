/*
 * Reads and writes one boolean flag in a private preferences file kept apart from the default
 * preferences, through the Context given to the latest getInstance call.
 */
package com.bradebex.vcemobileandroid.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class CustomPreferencesAccessor
{
    private static final String PREFERENCES_NAME = "custom-preferences";

    private static final String PREFERENCE_KEY_VOLUME_BUTTONS_FIRST_TIME_PRESSED = "volume_buttons_first_time_pressed";

    private static CustomPreferencesAccessor sInstance = null;

    private static Context sContext = null;

    public synchronized static CustomPreferencesAccessor getInstance(Context context)
    {
        // The static context is replaced on every call, even once the instance exists, so later
        // reads and writes go through the newest context.
        sContext = context;

        if (sInstance == null)
        {
            sInstance = new CustomPreferencesAccessor();
        }

        return sInstance;
    }


    // private so that instances are only created through getInstance
    private CustomPreferencesAccessor()
    {
    }

    /**
     * Defaults to true, so the flag reads true until something stores false.
     */
    public boolean isVolumeButtonsFirstTimePressed()
    {
        return this.getSharedPreferences().getBoolean(
                CustomPreferencesAccessor.PREFERENCE_KEY_VOLUME_BUTTONS_FIRST_TIME_PRESSED,
                true);
    }

    public void setIsVolumeButtonsFirstTimePressed(boolean value)
    {
        // commit blocks until the value is written to storage.
        this.getSharedPreferences()
                .edit()
                .putBoolean(CustomPreferencesAccessor.PREFERENCE_KEY_VOLUME_BUTTONS_FIRST_TIME_PRESSED, value)
                .commit();
    }

    private SharedPreferences getSharedPreferences()
    {
        return CustomPreferencesAccessor.sContext.getSharedPreferences(
                CustomPreferencesAccessor.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
