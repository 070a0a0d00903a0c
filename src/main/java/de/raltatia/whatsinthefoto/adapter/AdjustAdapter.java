/*
 * Base of the Adjust tracking in which every method is empty, so calls such as GameStateAdapter's
 * level milestones cost nothing unless a subclass overrides them. BasicAdjustAdapter sends each
 * share attempt to tryAnyShare, which is empty here as well.
 */
package de.raltatia.whatsinthefoto.adapter;

/**
 * Adjust tracking for flavors without Adjust: every call does nothing.
 */
public class AdjustAdapter {

    public void trackLevelPlayed() {
    }

    public void trackLevel10Completed() {
    }

    public void trackLevel20Completed() {
    }

    public void trackLevel50Completed() {
    }

    public void trackLevel100Completed() {
    }

    public void trackLevel200Completed() {
    }

    public void trackFbShare() {
    }

    public void trackCoinsRevenue(int dollarCents) {
    }

    public void trackPremiumRevenue(int dollarCents) {
    }

    public void tryActivityShare() {
    }

    public void tryFbMessengerShare() {
    }

    public void tryFbShare() {
    }

    public void tryMessageShare() {
    }

    public void tryWhatsAppShare() {
    }

    /**
     * Protected, so subclasses can both override it and call it from their share methods.
     */
    protected void tryAnyShare() {
    }
}
