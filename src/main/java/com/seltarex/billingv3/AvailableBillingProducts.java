package com.seltarex.billingv3;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The products a screen offers, in order, and the store skus among them.
 */
public class AvailableBillingProducts<T> {
    private final List<T> products = new ArrayList<T>();
    private final Set<String> skus = new LinkedHashSet<String>();

    /**
     * @param sku null for a product the store does not sell
     */
    public void add(String sku, T product) {
        products.add(product);
        if (sku != null) {
            skus.add(sku);
        }
    }

    /**
     * The list itself, not a copy: removals change what is offered.
     */
    public List<T> asList() {
        return products;
    }

    public Set<String> getAvailableSkus() {
        return skus;
    }
}
