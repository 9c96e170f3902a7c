// Stand-in for the unavailable BugSense crash-report library: only remembers that it was set up and sends nothing.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * No-op crash reporter. {@link #setup(Context, String)} records the application context and API
 * key; no exception handler is installed and no network call is made.
 */
public final class BugSenseHandler {
    private static final String TAG = "BugSenseHandler";

    private static Context sContext = null;
    private static String sApiKey = null;

    private BugSenseHandler() {
    }

    /**
     * Remembers the application context and API key. Safe to call repeatedly; only a changed key
     * is logged.
     */
    public static synchronized void setup(Context context, String apiKey) {
        // BugSense's own setup also installs an uncaught-exception handler that reports crashes,
        // while this one only keeps the two values.
        Context applicationContext = context == null ? null : context.getApplicationContext();
        sContext = applicationContext != null ? applicationContext : context;
        if (sApiKey == null ? apiKey != null : !sApiKey.equals(apiKey)) {
            Log.d(TAG, "Set up (stand-in, crash reports are not sent)");
        }
        sApiKey = apiKey;
    }
}
