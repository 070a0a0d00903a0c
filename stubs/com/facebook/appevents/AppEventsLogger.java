// Stand-in for Facebook's app events logger: records the activated app id and logged events.
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    public static String activatedAppId;
    public static final List<String> events = new ArrayList<String>();

    public static void activateApp(Context context, String applicationId) {
        activatedAppId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        events.add(eventName);
    }
}
