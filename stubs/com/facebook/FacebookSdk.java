// Stand-in for the Facebook SDK's start-up.
package com.facebook;

import android.content.Context;

/**
 * Only sets a flag; the context goes unused.
 */
public class FacebookSdk {
    private static boolean initialized;

    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
