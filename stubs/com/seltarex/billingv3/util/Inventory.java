// Stand-in for the store helper's inventory: prices and owned skus at the time of the query.
package com.seltarex.billingv3.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Inventory {
    private final Map<String, String> prices;
    private final Set<String> purchases;

    Inventory(Map<String, String> prices, Set<String> purchases) {
        this.prices = new HashMap<String, String>(prices);
        this.purchases = new HashSet<String>(purchases);
    }

    /** null when the store has no details for sku */
    public SkuDetails getSkuDetails(String sku) {
        String price = prices.get(sku);
        return price == null ? null : new SkuDetails(price);
    }

    public boolean hasPurchase(String sku) {
        return purchases.contains(sku);
    }
}
