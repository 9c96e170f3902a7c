/*
 * Reads and writes the user's settings in the app's default shared preferences. Each setting's key
 * and default come from resources: a getter turns the key resource id into its string, reads the
 * stored value, and falls back to the resource default when nothing is stored. Screen orientation
 * is stored as a name and mapped to an ActivityInfo constant.
 */
package com.bradebex.vcemobileandroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.bradebex.vcemobileandroid.R;

public class PreferencesAccessor
{
    /**
     * The boolean getters differ only in their key and default resources; all go through
     * getBooleanPreference.
     */
    public static boolean isShuffleQuestionsEnabled(Context context)
    {
        return PreferencesAccessor.getBooleanPreference(
                context,
                R.string.preferenceKey_shuffleQuestions,
                R.bool.preferenceDefaultValue_shuffleQuestions);
    }

    public static boolean isShuffleAnswersEnabled(Context context)
    {
        return PreferencesAccessor.getBooleanPreference(
                context,
                R.string.preferenceKey_shuffleAnswers,
                R.bool.preferenceDefaultValue_shuffleAnswers);
    }

    /**
     * Font size must be stored as an int under its key; the default comes from an integer
     * resource.
     */
    public static int getFontSize(Context context)
    {
        return PreferencesAccessor.getIntegerPreference(
                context,
                R.string.preferenceKey_fontSize,
                R.integer.preference_fontSizeDefaultValue);
    }

    public static int getScreenOrientation(Context context)
    {
        String screenOrientationName = getStringPreference(
                context,
                R.string.preferenceKey_screenOrientation,
                R.string.preferenceDefaultValue_screenOrientation);

        int screenOrientationValue;

        // Only "auto" and "portrait" are matched, exactly and case-sensitively; "landscape" and
        // any other name fall to landscape.
        if (screenOrientationName.equals("auto"))
        {
            // SENSOR lets the device's orientation sensor choose the rotation.
            screenOrientationValue = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
        else if (screenOrientationName.equals("portrait"))
        {
            screenOrientationValue = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        else
        {
            screenOrientationValue = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        return screenOrientationValue;
    }

    public static boolean isPreventSleepModeEnabled(Context context)
    {
        return PreferencesAccessor.getBooleanPreference(
                context,
                R.string.preferenceKey_preventSleepMode,
                R.bool.preferenceDefaultValue_preventSleepMode);
    }

    public static boolean isDisplayPopupNotificationsDuringExamEnabled(Context context)
    {
        return PreferencesAccessor.getBooleanPreference(
                context,
                R.string.preferenceKey_displayPopupNotificationsDuringExam,
                R.bool.preferenceDefaultValue_displayPopupNotificationsDuringExam);
    }

    public static boolean isNavigationBetweenQuestionsViaVolumeButtonsEnabled(Context context)
    {
        return PreferencesAccessor.getBooleanPreference(
                context,
                R.string.preferenceKey_navigateBetweenQuestionsViaVolumeButtons,
                R.bool.preferenceDefaultValue_navigateBetweenQuestionsViaVolumeButtons);
    }

    /**
     * The one public setter, so this is the only setting the class writes; the value is committed
     * at once.
     */
    public static void setIsNavigationBetweenQuestionsViaVolumeButtonsEnabled(Context context, boolean value)
    {
        PreferencesAccessor.setBooleanPreference(
                context,
                R.string.preferenceKey_navigateBetweenQuestionsViaVolumeButtons,
                value);
    }

    public static boolean isNavigationButtonsVisible(Context context)
    {
        return PreferencesAccessor.getBooleanPreference(
                context,
                R.string.preferenceKey_showNavigationButtons,
                R.bool.preferenceDefaultValue_showNavigationButtons);
    }

    private static String getStringPreference(Context context, int key, int defValue)
    {
        SharedPreferences preferences = PreferencesAccessor.getDefaultPreferences(context);

        // The string default is resolved from resources on each call, so the result is the
        // resource text when nothing is stored.
        return preferences.getString(
                context.getString(key),
                context.getString(defValue));
    }

    private static boolean getBooleanPreference(Context context, int key, int defValue)
    {
        SharedPreferences preferences = PreferencesAccessor.getDefaultPreferences(context);

        // SharedPreferences throws ClassCastException if the key holds a non-boolean value.
        return preferences.getBoolean(
                context.getString(key),
                context.getResources().getBoolean(defValue));
    }

    private static void setBooleanPreference(Context context, int key, boolean value)
    {
        SharedPreferences.Editor editor = PreferencesAccessor.getDefaultPreferences(context).edit();

        editor.putBoolean(context.getString(key), value);
        // commit blocks until the value is written to storage.
        editor.commit();
    }

    private static int getIntegerPreference(Context context, int key, int defValue)
    {
        SharedPreferences preferences = PreferencesAccessor.getDefaultPreferences(context);

        return preferences.getInt(
                context.getString(key),
                context.getResources().getInteger(defValue));
    }

    private static SharedPreferences getDefaultPreferences(Context context)
    {
        // This is the same file PreferenceManager-backed settings screens read and write.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
