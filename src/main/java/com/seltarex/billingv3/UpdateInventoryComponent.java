/*
 * Asks the store, through an IabHelper built for the given activity, which purchases the account
 * owns, and hands the helper and each owned sku to BillingContext.grant. updateInventory only
 * starts the query; the granting happens later, in the listener. The lifecycle hooks do nothing,
 * and activity results are never consumed, so they go on to other components.
 */
package com.seltarex.billingv3;

import android.app.Activity;
import android.content.Intent;

import com.seltarex.billingv3.util.IabHelper;
import com.seltarex.billingv3.util.IabResult;
import com.seltarex.billingv3.util.Inventory;
import com.seltarex.lifecycle.LifecycleActivity;
import com.seltarex.lifecycle.LifecycleComponent;
import com.seltarex.lifecycle.LifecycleState;

import de.raltatia.whatsinthefoto.billing.BillingContext;

/**
 * Grants what the store reports as owned: coin packs are consumed and added, premium is set.
 */
public class UpdateInventoryComponent<T> implements LifecycleComponent {
    private final IabHelper helper;
    private final BillingContext billingContext;

    public UpdateInventoryComponent(Activity activity, BillingContext billingContext) {
        this.billingContext = billingContext;
        helper = new IabHelper(activity);
    }

    public void updateInventory() {
        helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // A failed query grants nothing, and nothing here retries it.
                if (result.isSuccess()) {
                    // Only skus added with a non-null sku to AvailableBillingProducts are checked,
                    // so products the store does not sell are never looked up.
                    for (String sku : billingContext.getConfiguration().getAvailableProducts().getAvailableSkus()) {
                        if (inv.hasPurchase(sku)) {
                            billingContext.grant(helper, sku, false);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityStateChanged(LifecycleActivity activity, LifecycleState state) {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
