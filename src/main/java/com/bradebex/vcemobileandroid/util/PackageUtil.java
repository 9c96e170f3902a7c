/*
 * Reads this app's manifest metadata and package version info from PackageManager, turning a
 * failed lookup into null for strings and 0 for integers.
 */
package com.bradebex.vcemobileandroid.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PackageUtil
{
    public static String getStringMeta(Context context, String key)
    {
        Bundle bundle = PackageUtil.getMetaDataBundle(context);

        // Bundle.getString gives null for a missing key and getInt below gives 0, so a missing key
        // looks the same as a failed lookup.
        return (bundle == null) ? null : bundle.getString(key);
    }

    public static int getIntegerMeta(Context context, String key)
    {
        Bundle bundle = PackageUtil.getMetaDataBundle(context);

        return (bundle == null) ? 0 : bundle.getInt(key);
    }

    public static String getVersionName(Context context)
    {
        PackageInfo packageInfo = PackageUtil.getPackageInfo(context);

        return (packageInfo == null) ? null : packageInfo.versionName;
    }

    public static int getVersionCode(Context context)
    {
        PackageInfo packageInfo = PackageUtil.getPackageInfo(context);

        return (packageInfo == null) ? 0 : packageInfo.versionCode;
    }

    /**
     * The package looked up is the app's own, so this returns the name passed to getPackageInfo.
     */
    public static String getBasePackageName(Context context)
    {
        PackageInfo packageInfo = PackageUtil.getPackageInfo(context);

        return (packageInfo == null) ? null : packageInfo.packageName;
    }


    private static Bundle getMetaDataBundle(Context context)
    {
        Bundle metadata = null;

        try
        {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest has no meta-data entries, which callers handle
            // like a failed lookup.
            metadata = ai.metaData;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // do nothing
        }

        return metadata;
    }

    private static PackageInfo getPackageInfo(Context context)
    {
        PackageInfo packageInfo = null;

        try
        {
            // Flags 0 fetch basic package info only; versionName and versionCode are part of it.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // do nothing
        }

        return packageInfo;
    }
}
