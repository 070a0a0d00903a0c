/*
 * Shows the store price of the premium sku, or the built-in price text while the price is null,
 * and sets up a purchase interface with a BillingContext for this screen. Every click this
 * activity receives starts the premium purchase. updateUI runs on resume and after each click. It
 * hides the price and the button once the app reports premium, and nothing here shows them again.
 */
package de.raltatia.whatsinthefoto.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.raltatia.whatsinthefoto.R;
import de.raltatia.whatsinthefoto.activity.core.WhatsInTheFotoActivity;
import de.raltatia.whatsinthefoto.billing.BillingContext;
import de.raltatia.whatsinthefoto.billing.PurchaseInterface;
import de.raltatia.whatsinthefoto.billing.SkuRegistry;

/**
 * Offers premium (no ads) and buys it; once premium is owned it only says so.
 */
public class Premium extends WhatsInTheFotoActivity {

	private static final int PURCHASE_REQUEST_CODE = 10003;

	private PurchaseInterface purchaseInterface;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_premium);

		String price = getApplicationContext().getSkuPrice(SkuRegistry.SKU_PREMIUM);
		((TextView) findViewById(R.id.tvPrice)).setText(price != null ? price : getString(R.string.pricePremium));
		findViewById(R.id.btnBuyPremium).setOnClickListener(this);

		purchaseInterface = getApplicationContext().createPurchaseInterface();
		// Both callbacks are empty, so the screen looks the same whether billing setup succeeds or
		// fails.
		purchaseInterface.initialize(this, new BillingContext(this), new PurchaseInterface.OnInitBillingListener() {
			@Override
			public void onInitSucceeded() {
			}

			@Override
			public void onInitFailed() {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUI();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		purchaseInterface.purchase(SkuRegistry.SKU_PREMIUM, PURCHASE_REQUEST_CODE);
		// Refreshes at once in case premium is already set; onResume refreshes again whenever the
		// screen comes back to the foreground.
		updateUI();
	}

	private void updateUI() {
		if (getApplicationContext().isPremium()) {
			((TextView) findViewById(R.id.tvPremium)).setText(R.string.premiumOwned);
			findViewById(R.id.tvPrice).setVisibility(View.GONE);
			findViewById(R.id.btnBuyPremium).setVisibility(View.GONE);
		}
	}
}
