/*
 * Starts the Adjust SDK in production mode when constructed and sends the five share-attempt
 * methods to tryAnyShare. That method is still the inherited empty one here, so share attempts
 * record nothing unless a further subclass overrides it. trackEvent sends one Adjust event by
 * token for such subclasses; the level and revenue methods stay empty.
 */
package de.raltatia.whatsinthefoto.adapter;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

/**
 * Starts Adjust with the app token; every share attempt also counts as tryAnyShare.
 */
public class BasicAdjustAdapter extends AdjustAdapter {

    public BasicAdjustAdapter(Context context, String appToken) {
        Adjust.onCreate(new AdjustConfig(context, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION));
    }

    protected void trackEvent(String token) {
        Adjust.trackEvent(new AdjustEvent(token));
    }

    @Override
    public void tryActivityShare() {
        tryAnyShare();
    }

    @Override
    public void tryFbMessengerShare() {
        tryAnyShare();
    }

    @Override
    public void tryFbShare() {
        tryAnyShare();
    }

    @Override
    public void tryMessageShare() {
        tryAnyShare();
    }

    @Override
    public void tryWhatsAppShare() {
        tryAnyShare();
    }
}
