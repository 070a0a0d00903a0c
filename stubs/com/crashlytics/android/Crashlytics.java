// Stand-in for the Crashlytics crash reporter: records what it is given.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics {
    public static final List<String> logs = new ArrayList<String>();
    public static final List<Throwable> exceptions = new ArrayList<Throwable>();

    public static void log(String msg) {
        logs.add(msg);
    }

    public static void logException(Throwable throwable) {
        exceptions.add(throwable);
    }
}
