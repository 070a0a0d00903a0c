// Stand-in for the Adjust attribution SDK: records its start config and tracked events.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    public static AdjustConfig config;
    public static final List<AdjustEvent> events = new ArrayList<AdjustEvent>();

    public static void onCreate(AdjustConfig config) {
        Adjust.config = config;
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }
}
