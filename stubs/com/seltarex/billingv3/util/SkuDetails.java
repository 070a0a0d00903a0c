// Stand-in for the store helper's details of a sku.
package com.seltarex.billingv3.util;

public class SkuDetails {
    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
