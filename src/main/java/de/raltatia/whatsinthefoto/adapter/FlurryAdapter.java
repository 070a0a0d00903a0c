/*
 * Static wrappers that each send one fixed event name to FlurryAgent. The screen and most share
 * methods send the bare name. The share-config, message-share and video-delay methods build their
 * parameters with params, while logTryLevel and logTryUseJoker pass on a map the caller fills.
 */
package de.raltatia.whatsinthefoto.adapter;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Each method logs one named Flurry event.
 */
public class FlurryAdapter {

    /**
     * Reads its arguments as key, value pairs: params("region", "de", "config", "x") gives
     * {region=de, config=x}. Callers must pass an even count, since an odd one ends in
     * ArrayIndexOutOfBoundsException on the last key. A repeated key keeps its last value, and no
     * arguments give an empty map.
     */
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    public static void logScreenHome() {
        FlurryAgent.logEvent("ScreenHome");
    }

    public static void logScreenGuess() {
        FlurryAgent.logEvent("ScreenGuess");
    }

    public static void logScreenShop() {
        FlurryAgent.logEvent("ScreenShop");
    }

    public static void logScreenImprint() {
        FlurryAgent.logEvent("ScreenImprint");
    }

    /**
     * The caller's map goes to Flurry unchanged, so the event carries exactly the keys it holds.
     */
    public static void logTryLevel(Map<String, String> params) {
        FlurryAgent.logEvent("TryLevel", params);
    }

    public static void logTryUseJoker(Map<String, String> params) {
        FlurryAgent.logEvent("TryUseJoker", params);
    }

    public static void logMessageShareUser(String packageName) {
        FlurryAgent.logEvent("MessageShareUser", params("package", packageName));
    }

    public static void logCustomShareUser() {
        FlurryAgent.logEvent("CustomShareUser");
    }

    public static void logShareConfig(String region, String shareConfig) {
        FlurryAgent.logEvent("ShareConfig", params("region", region, "config", shareConfig));
    }

    public static void logVideoInterstitialDelay(String adNetwork, long delay) {
        // The delay goes in as text, e.g. 1500 becomes "1500".
        FlurryAgent.logEvent("VideoInterstitialDelay", params("network", adNetwork, "delay", String.valueOf(delay)));
    }

    public static void logInterstitialSlot() {
        FlurryAgent.logEvent("InterstitialSlot");
    }

    public static void logNewInterstitialSlot() {
        FlurryAgent.logEvent("NewInterstitialSlot");
    }

    public static void logInterstitialFailedNoNetwork() {
        FlurryAgent.logEvent("InterstitialFailedNoNetwork");
    }

    public static void logInterstitialNoNetworkButReady() {
        FlurryAgent.logEvent("InterstitialNoNetworkButReady");
    }

    public static void logInterstitialAdNotReady() {
        FlurryAgent.logEvent("InterstitialAdNotReady");
    }

    public static void logAdInterstitialViewAborted() {
        FlurryAgent.logEvent("AdInterstitialViewAborted");
    }

    public static void logTryFacebookShare() {
        FlurryAgent.logEvent("TryFacebookShare");
    }

    public static void logDidFacebookShare() {
        FlurryAgent.logEvent("DidFacebookShare");
    }

    public static void logTryVkShare() {
        FlurryAgent.logEvent("TryVkShare");
    }

    public static void logTryOdnoklassnikiShare() {
        FlurryAgent.logEvent("TryOdnoklassnikiShare");
    }

    public static void logTryWhatsAppShare() {
        FlurryAgent.logEvent("TryWhatsAppShare");
    }

    public static void logTryFbMessengerShare() {
        FlurryAgent.logEvent("TryFbMessengerShare");
    }

    public static void logTryMmsShare() {
        FlurryAgent.logEvent("TryMmsShare");
    }

    public static void logTryCustomShare() {
        FlurryAgent.logEvent("TryCustomShare");
    }
}
