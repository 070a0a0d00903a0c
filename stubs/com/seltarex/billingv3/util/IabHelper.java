// Stand-in for the store's in-app billing helper. It answers at once and unpaid: nothing owned or
// bought, no prices, unless a test sets them with setTestPurchase / setTestPrice.
package com.seltarex.billingv3.util;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IabHelper {
    private static final Set<String> purchases = new HashSet<String>();
    private static final Map<String, String> prices = new HashMap<String, String>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, String sku);
    }

    /** Test hook: the store reports sku as bought, and owned until consumed. */
    public static void setTestPurchase(String sku) {
        purchases.add(sku);
    }

    /** Test hook: the store reports this price for sku. */
    public static void setTestPrice(String sku, String price) {
        prices.put(sku, price);
    }

    /** Test hook: back to nothing owned and no prices. */
    public static void resetTest() {
        purchases.clear();
        prices.clear();
    }

    public IabHelper(Context context) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(true));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(true), new Inventory(prices, purchases));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        listener.onIabPurchaseFinished(new IabResult(purchases.contains(sku)), sku);
    }

    public void consume(String sku) {
        purchases.remove(sku);
    }
}
