// Stand-in for the store helper's result of a billing call.
package com.seltarex.billingv3.util;

public class IabResult {
    private final boolean success;

    IabResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
