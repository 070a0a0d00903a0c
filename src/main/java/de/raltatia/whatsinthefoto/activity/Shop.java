/*
 * Runs the in-app shop screen, which lists billing products and routes a tap on one of them to the
 * premium screen, the offer wall or a store purchase. In onCreate, ShopAdapter is built from the
 * billing configuration and then pruned. The premium row is dropped when premium is already owned
 * or the package name has the amzn prefix, and the offer-wall row when offers are disabled or
 * unavailable. The list only gets its adapter once billing initialization reports back. On success
 * and when online, store prices are first written into the application's price cache, and getPrice
 * reads them from there.
 */
package de.raltatia.whatsinthefoto.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seltarex.billingv3.AvailableBillingProducts;
import com.seltarex.billingv3.util.IabHelper;
import com.seltarex.billingv3.util.IabResult;
import com.seltarex.billingv3.util.Inventory;
import com.seltarex.billingv3.util.SkuDetails;
import com.seltarex.graphic.diming.BackgroundDimingTouchAdapter;
import com.sponsorpay.publisher.SponsorPayPublisher;

import de.raltatia.whatsinthefoto.R;
import de.raltatia.whatsinthefoto.WhatsInTheFoto;
import de.raltatia.whatsinthefoto.activity.core.WhatsInTheFotoActivity;
import de.raltatia.whatsinthefoto.adapter.FlurryAdapter;
import de.raltatia.whatsinthefoto.adapter.SoundAdapter;
import de.raltatia.whatsinthefoto.billing.BillingContext;
import de.raltatia.whatsinthefoto.billing.Product;
import de.raltatia.whatsinthefoto.billing.PurchaseInterface;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Shop extends WhatsInTheFotoActivity implements AdapterView.OnItemClickListener{

    private static final String TAG = Shop.class.getSimpleName();

    /**
     * Request codes for the offer wall activity and the billing purchase flow; they differ so that
     * the two results can be told apart.
     */
    private static final int OFFERWALL_REQUEST_CODE = 10002;
    private static final int PURCHASE_REQUEST_CODE = 10001;

    private ListView listView;
    /**
     * Stays null until initializeBilling runs in onCreate, and onItemClick relies on it for
     * ordinary purchases.
     */
    private PurchaseInterface purchaseInterface;

    private WhatsInTheFoto app;
    private BillingContext billingContext;


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_shop);

        // Typed as the application class; later used for the premium flag, the offer-wall flags,
        // the online check and the SKU price cache.
        app = getApplicationContext();

        listView = (ListView)findViewById(R.id.lvShop);
        listView.setSelector(R.drawable.sel_listentry);
        listView.setOnItemClickListener(this);

        // Must exist before initializeBilling, which passes it to the purchase interface, and
        // before the product list is read from its configuration.
        billingContext = new BillingContext(this);
        final AvailableBillingProducts<Product> products = billingContext.getConfiguration().getAvailableProducts();
        final ShopAdapter shopAdapter = new ShopAdapter(this, products);

        // For amazon we remove premium
        String packageName = app.getPackageName();

        // Pruning happens before the adapter is attached, so no notifyDataSetChanged is needed
        // here. getPrice likewise ignores cached store prices for the same amzn package prefix.
        if (app.isPremium() || packageName.startsWith("de.raltatia.whatsinthefoto.amzn.")){
            shopAdapter.removePremiumItem();
        }

        // The offer-wall row needs both flags true; either one false removes it.
        if (!app.isSponsorPayEnabled() || !app.areSponsorPayOffersAvailable()){
            shopAdapter.removeSponsorPayItem();
        }

        // setAdapter is called in both outcomes, so the list stays empty until initialization
        // reports either success or failure.
        initializeBilling(new PurchaseInterface.OnInitBillingListener(){

            @Override
            public void onInitSucceeded() {
                // When offline, no prices are queried and rows show the default price strings from
                // resources.
                if (app.isOnline()){
                    // Load google play prices
                    purchaseInterface.querySkuDetails(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            if (result.isSuccess() && inv != null){
                                // A SKU without details in the inventory keeps whatever price is
                                // cached for it, or the resource string if none is cached.
                                Set<String> skus = products.getAvailableSkus();

                                for (String sku : skus){
                                    SkuDetails skuDetails = inv.getSkuDetails(sku);
                                    if (skuDetails != null){
                                        app.setSkuPrice(sku, skuDetails.getPrice());
                                    }
                                }

                                // Redraws the rows so that getView calls getPrice again and picks
                                // up the prices that were just cached.
                                shopAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

                listView.setAdapter(shopAdapter);
            }

            @Override
            public void onInitFailed() {
                listView.setAdapter(shopAdapter);
            }

        });


        // Cancel dims while touched, plays the click sound and behaves like the back key.
        View vCancel = findViewById(R.id.fbtnCancel);
        vCancel.setOnTouchListener(new BackgroundDimingTouchAdapter());
        vCancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                SoundAdapter.getInstance(Shop.this).click();
                onBackPressed();
            }

        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        FlurryAdapter.logScreenShop();
        // Runs on every resume, including the return from the offer wall started in onItemClick.
        requestSponsorPayCoins();
    }


    /**
     * A new purchase interface is created each time, and initialization reports through the given
     * listener.
     */
    private void initializeBilling(PurchaseInterface.OnInitBillingListener billingListener) {
        purchaseInterface = app.createPurchaseInterface();
        purchaseInterface.initialize(this, billingContext, billingListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SoundAdapter.getInstance(this).click();

        // The instanceof check skips anything that is not a Product. Premium is tested before the
        // offer wall, and every other product is bought by its SKU.
        Object object = parent.getItemAtPosition(position);
        if (object instanceof Product) {
            Product product = (Product) object;
            if (product.isPremiumProduct()) {
                openActivity(Premium.class);
            }
            else if (product.isSponsorPay()) {
                Intent offerWallIntent = SponsorPayPublisher.getIntentForOfferWallActivity(this, false);
                startActivityForResult(offerWallIntent, OFFERWALL_REQUEST_CODE);
            }
            else {
                purchaseInterface.purchase(product.getSku(), PURCHASE_REQUEST_CODE);
            }
        }
    }

    //*************************************
    //          Inner classes
    //*************************************

    private static class ShopAdapter extends BaseAdapter {

        /**
         * These must stay in the range 0 to getViewTypeCount() minus 1, which is 0, 1 and 2 for a
         * count of 3.
         */
        private static final int ITEM_PREMIUM = 0;
        private static final int ITEM_DEFAULT = 1;
        private static final int ITEM_SPONSOR_PAY = 2;

        private List<Product> products;
        private LayoutInflater inflater;

        private String packageName;


        public ShopAdapter(Context context, AvailableBillingProducts<Product> availableProducts) {
            // This list is changed in place by the two remove methods, so getCount and getItem see
            // the pruned contents.
            this.products = availableProducts.asList();
            this.inflater = LayoutInflater.from(context);
            this.packageName = WhatsInTheFoto.getInstance().getPackageName();
        }

        /**
         * Removes only the first premium product found; break ends the loop right after the
         * iterator's remove.
         */
        public void removePremiumItem(){
            Iterator<Product> iter = products.iterator();

            while (iter.hasNext()){
                Product product = iter.next();
                if (product.isPremiumProduct()){
                    iter.remove();
                    break;
                }
            }
        }

        public void removeSponsorPayItem(){
            Iterator<Product> iter = products.iterator();

            while (iter.hasNext()){
                Product product = iter.next();
                if (product.isSponsorPay()){
                    iter.remove();
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Product getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, which is why hasStableIds returns false.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // The offer-wall flag is checked first, so a product flagged as both offer-wall and
            // premium gets the offer-wall layout.
            return isSponsorPayItem(position) ? ITEM_SPONSOR_PAY : (isPremium(position) ? ITEM_PREMIUM : ITEM_DEFAULT);
        }

        private boolean isPremium(int position) {
            return getItem(position).isPremiumProduct();
        }

        private boolean isSponsorPayItem(int position) {
            return getItem(position).isSponsorPay();
        }

        /**
         * Starts from the price string resource and replaces it with a cached store price when one
         * exists, except for packages with the amzn prefix. For example, once the SKU query has
         * cached a price for a product's SKU, that cached string is shown instead of the resource
         * text.
         */
        private String getPrice(Product product) {
            WhatsInTheFoto app = WhatsInTheFoto.getInstance();
            String defaultPrice = app.getString(product.getPriceStringId());

            if (!packageName.startsWith("de.raltatia.whatsinthefoto.amzn.")){
                String sku = product.getSku();

                String price = app.getSkuPrice(sku);
                if (price != null){
                    defaultPrice = price;
                }
            }

            return defaultPrice;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int itemType = getItemViewType(position);

            View v = null;

            // A recycled convertView can be reused as is, because the list only passes back views
            // of the same type as reported by getItemViewType.
            if (convertView == null) {
                switch (itemType) {
                    case ITEM_PREMIUM:
                        v = inflater.inflate(R.layout.entry_shop_premium, null);
                        break;

                    case ITEM_DEFAULT:
                        v = inflater.inflate(R.layout.entry_shop, null);
                        break;

                    case ITEM_SPONSOR_PAY:
                        v = inflater.inflate(R.layout.entry_shop_sponsorpay, null);
                        break;
                }
            }
            else {
                v = convertView;
            }

            // Offer-wall rows are left unbound. Default rows show coins and price, and premium
            // rows show only the price.
            if (itemType != ITEM_SPONSOR_PAY) {
                Product product = getItem(position);

                if (itemType == ITEM_DEFAULT) {
                    ((TextView) v.findViewById(R.id.tvCoins)).setText(String.valueOf(product.getCoins()));
                }

                ((TextView) v.findViewById(R.id.tvPrice)).setText(getPrice(product));
            }

            return v;
        }

    }

}
