// Stand-in for the Chartboost ad SDK: records its lifecycle calls; it shows nothing, so Back goes on.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the app id of onCreate is recorded; activity, signature and delegate are ignored here,
 * whereas the real SDK starts its session with them.
 */
public class Chartboost {
    private static final Chartboost instance = new Chartboost();
    public static final List<String> calls = new ArrayList<String>();

    public static Chartboost sharedChartboost() {
        return instance;
    }

    public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
        calls.add("onCreate " + appId);
    }

    public void onStart(Activity activity) {
        calls.add("onStart");
    }

    public void onStop(Activity activity) {
        calls.add("onStop");
    }

    public void onDestroy(Activity activity) {
        calls.add("onDestroy");
    }

    public boolean onBackPressed() {
        calls.add("onBackPressed");
        return false;
    }
}
