// Stand-in for the Flurry analytics agent: records logged events and their parameters.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    public static String apiKey;
    public static final List<String> events = new ArrayList<String>();
    /** Parameters of each entry in events, null when none. */
    public static final List<Map<String, String>> eventParams = new ArrayList<Map<String, String>>();

    public static void init(Context context, String apiKey) {
        FlurryAgent.apiKey = apiKey;
    }

    public static void setLogEvents(boolean logEvents) {
    }

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    public static void logEvent(String event, Map<String, String> params) {
        events.add(event);
        eventParams.add(params);
    }
}
