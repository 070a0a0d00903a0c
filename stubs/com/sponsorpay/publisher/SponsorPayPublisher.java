// Stand-in for SponsorPay's publisher SDK (offer wall, virtual coins); it never gives coins.
package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class SponsorPayPublisher {
    /** Recorder: how often coins were asked for. */
    public static int coinRequests;

    public enum UIStringIdentifier {
        ERROR_DIALOG_TITLE, ERROR_LOADING_OFFERWALL_NO_INTERNET_CONNECTION, ERROR_LOADING_OFFERWALL,
        GENERIC_ERROR, DISMISS_ERROR_DIALOG, LOADING_INTERSTITIAL, LOADING_OFFERWALL,
        VCS_DEFAULT_CURRENCY, VCS_COINS_NOTIFICATION
    }

    public interface CoinsListener {
        void onCoinsReceived(int coins);
    }

    public static void setCustomUIString(UIStringIdentifier identifier, String text) {
    }

    public static Intent getIntentForOfferWallActivity(Context context, boolean keepOpen) {
        return new Intent();
    }

    public static void requestNewCoins(Activity activity, CoinsListener listener) {
        coinRequests++;
    }
}
