// Stand-in for the unavailable Crittercism crash-report library: only remembers that it was initialized and sends nothing.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

/**
 * No-op crash reporter. {@link #init(Context, String)} records the application context and app
 * id; no exception handler is installed and no network call is made.
 */
public final class Crittercism {
    private static final String TAG = "Crittercism";

    private static Context sContext = null;
    private static String sAppId = null;

    private Crittercism() {
    }

    /**
     * Remembers the application context and app id. Safe to call repeatedly; only a changed id is
     * logged.
     */
    public static synchronized void init(Context context, String appId) {
        // Crittercism's own init installs a crash handler and starts reporting, while this one
        // only keeps the context and id.
        Context applicationContext = context == null ? null : context.getApplicationContext();
        sContext = applicationContext != null ? applicationContext : context;
        if (sAppId == null ? appId != null : !sAppId.equals(appId)) {
            Log.d(TAG, "Initialized (stand-in, crash reports are not sent)");
        }
        sAppId = appId;
    }
}
