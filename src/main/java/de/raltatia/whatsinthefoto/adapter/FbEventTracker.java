/*
 * Keeps one shared tracker that wraps a Facebook AppEventsLogger and sends fixed event names for
 * share attempts and a finished share. The logger is made only if the Facebook SDK is already
 * initialized; otherwise events are dropped. Until the SDK is ready, getInstance builds a new
 * tracker on every call, so callers get a working logger only by fetching the tracker through
 * getInstance each time.
 */
package de.raltatia.whatsinthefoto.adapter;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

/**
 * Logs share events to Facebook; it has no logger until the Facebook SDK is initialized.
 */
public class FbEventTracker {
    private static FbEventTracker instance;
    private final AppEventsLogger logger;

    private FbEventTracker(Context context) {
        // getInstance passes the application context, so the shared instance never holds an
        // activity.
        logger = FacebookSdk.isInitialized() ? AppEventsLogger.newLogger(context) : null;
    }

    public static FbEventTracker getInstance(Context context) {
        if (instance == null || !instance.isInitialized())
            instance = new FbEventTracker(context.getApplicationContext());
        return instance;
    }

    public boolean isInitialized() {
        return logger != null;
    }

    private void log(String event) {
        if (logger != null)
            logger.logEvent(event);
    }

    public void trackDidFbShare() {
        log("DidFbShare");
    }

    public void trackTryFbShare() {
        log("TryFbShare");
    }

    public void trackTryWhatsAppShare() {
        log("TryWhatsAppShare");
    }

    public void trackTryFBMessengerShare() {
        log("TryFBMessengerShare");
    }

    public void trackTryMessageShare() {
        log("TryMessageShare");
    }

    public void trackTryActivityShare() {
        log("TryActivityShare");
    }
}
