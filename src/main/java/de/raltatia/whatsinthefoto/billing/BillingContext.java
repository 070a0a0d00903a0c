package de.raltatia.whatsinthefoto.billing;

import android.app.Activity;

import com.seltarex.billingv3.AvailableBillingProducts;
import com.seltarex.billingv3.util.IabHelper;

import de.raltatia.whatsinthefoto.WhatsInTheFoto;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;

/**
 * The products one screen offers, and how a bought or owned sku is granted.
 */
public class BillingContext {
	private final Activity activity;
	private final Configuration configuration = new Configuration();

	public BillingContext(Activity activity) {
		this.activity = activity;
		for (Product product : WhatsInTheFoto.getInstance().getSkuRegistry().getProducts()) {
			configuration.products.add(product.getSku(), product);
		}
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Coin packs are consumed, then added, and their revenue tracked. Premium is set; its revenue
	 * is tracked only when just bought, not when restored from the inventory.
	 */
	public void grant(IabHelper helper, String sku, boolean bought) {
		WhatsInTheFoto app = WhatsInTheFoto.getInstance();
		for (Product product : app.getSkuRegistry().getProducts()) {
			if (sku.equals(product.getSku())) {
				if (product.isPremiumProduct()) {
					app.setIsPremium(true);
					if (bought) {
						app.getAdjustAdapter().trackPremiumRevenue(product.getCents());
					}
				} else {
					helper.consume(sku);
					GameStateAdapter.getInstance(activity).addCoins(product.getCoins());
					app.setBoughtCoins(true);
					app.getAdjustAdapter().trackCoinsRevenue(product.getCents());
				}
			}
		}
	}

	public static class Configuration {
		private final AvailableBillingProducts<Product> products = new AvailableBillingProducts<Product>();

		public AvailableBillingProducts<Product> getAvailableProducts() {
			return products;
		}
	}
}
