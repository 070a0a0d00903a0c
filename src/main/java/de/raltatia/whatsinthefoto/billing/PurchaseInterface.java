/*
 * Wraps one IabHelper per screen. initialize starts setup and reports the outcome, after which
 * prices can be queried and purchases launched.
 */
package de.raltatia.whatsinthefoto.billing;

import android.app.Activity;
import android.widget.Toast;

import com.seltarex.billingv3.util.IabHelper;
import com.seltarex.billingv3.util.IabResult;

import de.raltatia.whatsinthefoto.R;

/**
 * A screen's way to the store: setup, prices and purchases. A bought sku is granted through the
 * BillingContext; otherwise the player is told it did not go through.
 */
public class PurchaseInterface {
	private Activity activity;
	private BillingContext billingContext;
	private IabHelper helper;

	public interface OnInitBillingListener {
		void onInitSucceeded();

		void onInitFailed();
	}

	/**
	 * Must run before querySkuDetails or purchase, which use the helper it creates. The listener
	 * is called without a null check, so it must not be null.
	 */
	public void initialize(Activity activity, BillingContext billingContext, final OnInitBillingListener listener) {
		this.activity = activity;
		this.billingContext = billingContext;
		helper = new IabHelper(activity);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					listener.onInitSucceeded();
				} else {
					listener.onInitFailed();
				}
			}
		});
	}

	public void querySkuDetails(IabHelper.QueryInventoryFinishedListener listener) {
		helper.queryInventoryAsync(listener);
	}

	public void purchase(String sku, int requestCode) {
		helper.launchPurchaseFlow(activity, sku, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, String sku) {
				if (result.isSuccess()) {
					// True marks a new purchase, so BillingContext also tracks premium revenue.
					billingContext.grant(helper, sku, true);
				} else {
					Toast.makeText(activity, R.string.purchaseFailed, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
