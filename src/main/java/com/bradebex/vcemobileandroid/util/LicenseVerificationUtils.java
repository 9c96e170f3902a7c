package com.bradebex.vcemobileandroid.util;

import android.content.Context;

import com.android.vending.licensing.PreferenceObfuscator;

public final class LicenseVerificationUtils {
    public static final String LICENSE_DATA_LICENSED_VALUE = "amtoc2RramhKS0hLSkhGa2RNDM3eWpoR2puc2tqZ2Zrc2RmaC0wMzc0";

    private static final String LICENSE_DATA_PREFERENCES_NAME = "license-data";
    private static final String LICENSE_DATA_LICENSE_STATUS = "license_status";

    private LicenseVerificationUtils() {
    }

    public static String getLicenseStatus(Context context) {
        PreferenceObfuscator preferenceObfuscator = createPreferenceObfuscator(context);
        // Returns an empty string when nothing has been stored.
        return preferenceObfuscator.getString(LICENSE_DATA_LICENSE_STATUS, "");
    }

    public static boolean isLicensed(Context context) {
        return LICENSE_DATA_LICENSED_VALUE.equals(getLicenseStatus(context));
    }

    public static void saveLicensed(Context context, boolean value) {
        PreferenceObfuscator preferenceObfuscator = createPreferenceObfuscator(context);

        preferenceObfuscator.putString(LICENSE_DATA_LICENSE_STATUS, value ? LICENSE_DATA_LICENSED_VALUE : "");
        // The commit writes the change to the preferences file.
        preferenceObfuscator.commit();
    }

    private static PreferenceObfuscator createPreferenceObfuscator(Context context) {
        return PreferenceObfuscatorFactory.createPreferenceObfuscator(context, LICENSE_DATA_PREFERENCES_NAME);
    }
}
