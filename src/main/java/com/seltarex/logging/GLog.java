/*
 * A static gate in front of android.util.Log: each method forwards to the matching Log call only
 * while the shared flag is set. The flag starts false, so nothing is logged until
 * setLoggingEnabled(true) is called.
 */
package com.seltarex.logging;

import android.util.Log;

/**
 * Logs through android.util.Log only while logging is enabled.
 */
public class GLog {
    private static boolean loggingEnabled = false;

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void v(String tag, String msg) {
        if (loggingEnabled) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (loggingEnabled) Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        if (loggingEnabled) Log.d(tag, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (loggingEnabled) Log.e(tag, msg, t);
    }
}
