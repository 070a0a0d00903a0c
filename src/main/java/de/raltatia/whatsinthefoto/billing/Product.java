package de.raltatia.whatsinthefoto.billing;

import de.raltatia.whatsinthefoto.WhatsInTheFoto;

/**
 * A shop row: a coin pack, premium, or the offer wall (no sku). Coins and default price are
 * string resources; cents is the dollar revenue reported when it is bought.
 */
public class Product {
	private final String sku;
	private final int coinsStringId;
	private final int priceStringId;
	private final int cents;
	private final boolean premium;

	public Product(String sku, int coinsStringId, int priceStringId, int cents, boolean premium) {
		this.sku = sku;
		this.coinsStringId = coinsStringId;
		this.priceStringId = priceStringId;
		this.cents = cents;
		this.premium = premium;
	}

	public String getSku() {
		return sku;
	}

	public int getCoins() {
		return coinsStringId == 0 ? 0 : Integer.parseInt(WhatsInTheFoto.getInstance().getString(coinsStringId));
	}

	public int getPriceStringId() {
		return priceStringId;
	}

	public int getCents() {
		return cents;
	}

	public boolean isPremiumProduct() {
		return premium;
	}

	public boolean isSponsorPay() {
		return sku == null;
	}
}
