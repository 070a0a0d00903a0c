package de.raltatia.whatsinthefoto.billing;

import de.raltatia.whatsinthefoto.R;

import java.util.Arrays;
import java.util.List;

/**
 * The products of this flavor: four coin packs, premium and the offer wall row.
 */
public class SkuRegistry {
	public static final String SKU_PREMIUM = "premium";

	private final List<Product> products = Arrays.asList(
			new Product("coins_pack_1", R.string.coinsPack1, R.string.pricePack1, 99, false),
			new Product("coins_pack_2", R.string.coinsPack2, R.string.pricePack2, 199, false),
			new Product("coins_pack_3", R.string.coinsPack3, R.string.pricePack3, 399, false),
			new Product("coins_pack_4", R.string.coinsPack4, R.string.pricePack4, 799, false),
			new Product(SKU_PREMIUM, 0, R.string.pricePremium, 299, true),
			new Product(null, 0, 0, 0, false));

	public List<Product> getProducts() {
		return products;
	}
}
