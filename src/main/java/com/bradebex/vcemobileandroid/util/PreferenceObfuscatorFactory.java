package com.bradebex.vcemobileandroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.PreferenceObfuscator;

public final class PreferenceObfuscatorFactory {
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private static final byte[] AES_OBFUSCATOR_SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private PreferenceObfuscatorFactory() {
    }

    /**
     * Values are encrypted with a key built from the salt, package name and device id. Entries
     * written under another package or device id do not decode, and reads fall back to their
     * defaults.
     */
    public static PreferenceObfuscator createPreferenceObfuscator(Context context, String preferenceStoreName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceStoreName, Context.MODE_PRIVATE);

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Combines ANDROID_ID and BASE64_PUBLIC_KEY as "id-key". Changing either one leaves
        // existing stored values unreadable.
        String deviceId = String.format("%s-%s", androidId, BASE64_PUBLIC_KEY);
        Obfuscator obfuscator = new AESObfuscator(AES_OBFUSCATOR_SALT, context.getPackageName(), deviceId);

        return new PreferenceObfuscator(sharedPreferences, obfuscator);
    }
}
