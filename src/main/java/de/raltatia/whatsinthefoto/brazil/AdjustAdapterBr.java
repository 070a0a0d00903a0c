/*
 * Tracking adapter for this build that maps each hook of BasicAdjustAdapter to a fixed event token
 * and sends it through trackEvent. The share hooks run the base implementation first and then send
 * their own token. The revenue hooks build an AdjustEvent directly so that they can attach an
 * amount in USD.
 */
package de.raltatia.whatsinthefoto.brazil;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import de.raltatia.whatsinthefoto.adapter.BasicAdjustAdapter;

public class AdjustAdapterBr extends BasicAdjustAdapter {

    public AdjustAdapterBr(Context context, String appToken) {
        super(context, appToken);
    }

    @Override
    protected void tryAnyShare() {
        trackEvent("1t1jm3");
    }

    @Override
    public void trackLevelPlayed() {
        trackEvent("uet5e5");
    }

    @Override
    public void trackLevel10Completed() {
        trackEvent("9h9skx");
    }

    @Override
    public void trackLevel20Completed() {
        trackEvent("ira8oe");
    }

    @Override
    public void trackLevel50Completed() {
        trackEvent("h8s6c4");
    }

    @Override
    public void trackLevel100Completed() {
        trackEvent("62ah60");
    }

    @Override
    public void trackLevel200Completed() {
        trackEvent("a99zti");
    }

    @Override
    public void trackFbShare() {
        trackEvent("kme9le");
    }

    @Override
    public void trackCoinsRevenue(int dollarCents) {
        AdjustEvent adjustEvent = new AdjustEvent("fdb38f");
        // The cast to float comes before the division, so 199 cents becomes 1.99; integer division
        // would give 1.
        adjustEvent.setRevenue((float) dollarCents / 100, "USD");
        Adjust.trackEvent(adjustEvent);
    }

    @Override
    public void trackPremiumRevenue(int dollarCents) {
        AdjustEvent adjustEvent = new AdjustEvent("5wbn0s");
        adjustEvent.setRevenue((float) dollarCents / 100, "USD");
        Adjust.trackEvent(adjustEvent);
    }

    @Override
    public void tryActivityShare() {
        // Base behavior runs before the build-specific event is sent, and the other share
        // overrides below follow the same order.
        super.tryActivityShare();
        trackEvent("r7il6g");
    }

    @Override
    public void tryFbMessengerShare() {
        super.tryFbMessengerShare();
        trackEvent("imwwyp");
    }

    @Override
    public void tryFbShare() {
        super.tryFbShare();
        trackEvent("fy78h8");
    }

    @Override
    public void tryMessageShare() {
        super.tryMessageShare();
        trackEvent("gyrui8");
    }

    @Override
    public void tryWhatsAppShare() {
        super.tryWhatsAppShare();
        trackEvent("dh0cyo");
    }
}
