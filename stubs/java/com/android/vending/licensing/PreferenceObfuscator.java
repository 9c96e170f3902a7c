// Stand-in for the unavailable Android licensing library: stores and reads strings in SharedPreferences through an Obfuscator.
package com.android.vending.licensing;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Wraps SharedPreferences so values are stored obfuscated. Writes are buffered in one Editor
 * until {@link #commit()}; reads return the default for missing or unreadable entries.
 */
public class PreferenceObfuscator {
    private static final String TAG = "PreferenceObfuscator";

    private final SharedPreferences mPreferences;
    private final Obfuscator mObfuscator;
    private SharedPreferences.Editor mEditor;

    public PreferenceObfuscator(SharedPreferences preferences, Obfuscator obfuscator) {
        mPreferences = preferences;
        mObfuscator = obfuscator;
        mEditor = null;
    }

    /**
     * Buffers the obfuscated value under key; nothing is saved until {@link #commit()}.
     */
    public void putString(String key, String value) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        mEditor.putString(key, mObfuscator.obfuscate(value, key));
    }

    /**
     * Returns the stored value for key, or defValue if there is none or it can't be read back.
     */
    public String getString(String key, String defValue) {
        String obfuscated = mPreferences.getString(key, null);
        if (obfuscated == null) {
            return defValue;
        }
        try {
            return mObfuscator.unobfuscate(obfuscated, key);
        } catch (ValidationException e) {
            Log.w(TAG, "Validation error while reading preference: " + key);
            return defValue;
        }
    }

    /**
     * Saves the buffered values, if any.
     */
    public void commit() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }
}
