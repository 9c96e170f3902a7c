/*
 * Small system checks: garbage-collection requests, network state, and whether the app is built
 * debuggable.
 */
package com.bradebex.vcemobileandroid.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemUtil
{
    public static void tryToFreeMemory()
    {
        for (int i = 0; i < 3; i++)
        {
            // System.gc only asks the runtime to collect; it may do nothing.
            System.gc();
        }
    }

    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // No active network gives null, and a connection still being set up counts as connected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static boolean isDebugVersion(Context context)
    {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
