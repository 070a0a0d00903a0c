/*
 * Drives the real Main, Quiz, Shop and Premium screens under Robolectric: Shop opens from a
 * screen's coin counter, and its ListView rows are read and tapped through the adapter. A purchase
 * succeeds only for SKUs armed with IabHelper.setTestPurchase. Results are read back from shared
 * state: the GameStateAdapter coin count, the app's premium and bought-coins flags, the Adjust
 * stub's events, SponsorPayPublisher.coinRequests and the latest toast. Those recorders are
 * static, so reset() clears them before each test, and every helper that clicks idles the main
 * looper before anything is asserted.
 */
package de.raltatia.whatsinthefoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.seltarex.billingv3.util.IabHelper;
import com.sponsorpay.publisher.SponsorPayPublisher;

import de.raltatia.whatsinthefoto.activity.Main;
import de.raltatia.whatsinthefoto.activity.Premium;
import de.raltatia.whatsinthefoto.activity.Quiz;
import de.raltatia.whatsinthefoto.activity.Shop;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.billing.Product;
import de.raltatia.whatsinthefoto.brazil.WhatsInTheFotoBr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Shop, Premium and purchases through the store stand-in, from Main's real screens. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** The app under a package for which SponsorPay is allowed. */
    public static class SponsorPayApp extends WhatsInTheFotoBr {
        @Override
        public String getPackageName() {
            return "de.raltatia.whatsinthefoto.de";
        }
    }

    /**
     * Static recorders can outlive a test, so without this reset counts such as
     * Adjust.events.size() == 1 or coinRequests == 0 would include earlier tests' calls.
     */
    @Before
    public void reset() {
        IabHelper.resetTest();
        Adjust.events.clear();
        SponsorPayPublisher.coinRequests = 0;
    }

    /**
     * Runs tasks queued on the main looper, so work a click or setup posted is done before the
     * test asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the intent of the next activity started, or null if none; Robolectric removes it
     * from its queue, so the next call sees the following start.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Builds Shop from the exact intent the counter click produced, so any extras arrive as in the
     * app; setup() takes it through create, start and resume.
     */
    private static Shop openShop(Activity from) {
        Intent next = click(from, R.id.tvCoins);
        assertEquals(Shop.class.getName(), next.getComponent().getClassName());
        Shop shop = Robolectric.buildActivity(Shop.class, next).setup().get();
        idle();
        return shop;
    }

    private static ListAdapter rows(Shop shop) {
        return ((ListView) shop.findViewById(R.id.lvShop)).getAdapter();
    }

    /**
     * Inflates a fresh row with getView(position, null, lv) rather than reading a child of the
     * ListView, which would need a layout pass; position 4, for example, gives the premium row.
     */
    private static String text(Shop shop, int position, int id) {
        ListView lv = (ListView) shop.findViewById(R.id.lvShop);
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
    }

    /**
     * Clicks through the ListView's item listener with a freshly built row, passing the position
     * again as the row id.
     */
    private static void tap(Shop shop, int position) {
        ListView lv = (ListView) shop.findViewById(R.id.lvShop);
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        idle();
    }

    private static WhatsInTheFoto app() {
        return WhatsInTheFoto.getInstance();
    }

    private static int coins() {
        return GameStateAdapter.getInstance(app()).getNumberOfCoins();
    }

    private static String failed() {
        return app().getString(R.string.purchaseFailed);
    }

    @Test
    public void coinsOpenShopWithPacksPremiumAndStorePrices() {
        app().setSponsorPayOffersAvailable(true);
        IabHelper.setTestPrice("coins_pack_2", "R$ 7,99");
        // Quiz's coin counter must lead to Shop too; that Shop is not examined further.
        openShop(Robolectric.buildActivity(Quiz.class).setup().get());
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AppStartTest.reachLevel(51); // past SponsorPay's level rule
        Shop shop = openShop(main);

        // four packs and premium; no offer wall row for this package, and coins never asked for
        assertEquals(5, rows(shop).getCount());
        // Only pack 2 shows a store price, set by setTestPrice; the others fall back, e.g.
        // getSkuPrice("coins_pack_1") is null yet row 0 shows $0.99.
        String[] coins = {"200", "500", "1200", "3000"};
        String[] prices = {"$0.99", "R$ 7,99", "$3.99", "$7.99"};
        for (int i = 0; i < 4; i++) {
            assertEquals(coins[i], text(shop, i, R.id.tvCoins));
            assertEquals(prices[i], text(shop, i, R.id.tvPrice));
        }
        assertTrue(((Product) rows(shop).getItem(4)).isPremiumProduct());
        assertEquals("$2.99", text(shop, 4, R.id.tvPrice));
        assertEquals("R$ 7,99", app().getSkuPrice("coins_pack_2"));
        assertNull(app().getSkuPrice("coins_pack_1"));
        assertEquals(0, SponsorPayPublisher.coinRequests);

        shop.findViewById(R.id.fbtnCancel).performClick();
        assertTrue(shop.isFinishing());
    }

    @Test
    public void coinPackAddsCoinsOnlyWhenTheStoreReportsThePurchase() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        int before = coins();
        Shop shop = openShop(main);

        // Row 1 is the 500-coin pack; with nothing armed the store fails, so only the failure
        // toast appears and coins, the bought-coins flag and Adjust stay unchanged.
        tap(shop, 1);
        assertEquals(failed(), ShadowToast.getTextOfLatestToast());
        assertEquals(before, coins());
        assertFalse(app().hasBoughtCoins());
        assertTrue(Adjust.events.isEmpty());

        IabHelper.setTestPurchase("coins_pack_2");
        // Clearing toasts lets the null below prove a paid purchase shows no toast.
        ShadowToast.reset();
        tap(shop, 1);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(before + 500, coins());
        assertTrue(app().hasBoughtCoins());
        assertEquals(1, Adjust.events.size());
        AdjustEvent event = Adjust.events.get(0);
        assertEquals("fdb38f", event.token);
        assertEquals(1.99, event.revenue, 0.001);
        // Main's own counter shows the new total, so the grant reaches the screen behind Shop
        // without Main resuming.
        assertEquals(String.valueOf(before + 500), ((TextView) main.findViewById(R.id.tvCoins)).getText().toString());

        // consumed: a second tap is not paid again
        tap(shop, 1);
        assertEquals(failed(), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 500, coins());
        assertEquals(1, Adjust.events.size());
        assertFalse(app().isPremium());
    }

    @Test
    public void premiumFromAdsCheckboxAndShopRow() {
        ActivityController<Main> mc = Robolectric.buildActivity(Main.class).setup();
        Main main = mc.get();
        // The ads checkbox opens Premium, which shows the default premium price.
        Intent next = click(main, R.id.cbAds);
        assertEquals(Premium.class.getName(), next.getComponent().getClassName());
        Premium premium = Robolectric.buildActivity(Premium.class, next).setup().get();
        assertEquals("$2.99", ((TextView) premium.findViewById(R.id.tvPrice)).getText().toString());

        premium.findViewById(R.id.btnBuyPremium).performClick();
        assertEquals(failed(), ShadowToast.getTextOfLatestToast());
        assertFalse(app().isPremium());
        assertTrue(Adjust.events.isEmpty());

        Shop shop = openShop(main);
        // The premium row does not buy; it starts Premium.
        tap(shop, 4);
        assertEquals(Premium.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());

        IabHelper.setTestPurchase("premium");
        // Buys through the Premium opened earlier, which hides its buy button once premium is
        // owned.
        premium.findViewById(R.id.btnBuyPremium).performClick();
        assertTrue(app().isPremium());
        assertEquals(View.GONE, premium.findViewById(R.id.btnBuyPremium).getVisibility());
        assertEquals(1, Adjust.events.size());
        assertEquals("5wbn0s", Adjust.events.get(0).token);
        assertEquals(2.99, Adjust.events.get(0).revenue, 0.001);

        // Re-runs Main's resume path, which hides the ads checkbox once premium is set; Shop then
        // lists only the four packs.
        mc.pause().resume();
        assertEquals(View.GONE, main.findViewById(R.id.cbAds).getVisibility());
        shop = openShop(main);
        assertEquals(4, rows(shop).getCount());
        for (int i = 0; i < 4; i++) {
            assertFalse(((Product) rows(shop).getItem(i)).isPremiumProduct());
        }
    }

    @Test
    public void mainGrantsOwnedPurchasesOnResume() {
        ActivityController<Main> mc = Robolectric.buildActivity(Main.class).setup();
        int before = coins();
        assertFalse(app().isPremium());
        assertEquals(View.VISIBLE, mc.get().findViewById(R.id.cbAds).getVisibility());

        // Arming purchases without any tap stands for items the store already reports as owned,
        // which Main must grant on resume.
        IabHelper.setTestPurchase("coins_pack_1");
        IabHelper.setTestPurchase("premium");
        mc.pause().resume();
        idle();
        assertEquals(before + 200, coins());
        assertTrue(app().isPremium());
        assertEquals(View.GONE, mc.get().findViewById(R.id.cbAds).getVisibility());
        // restored premium is no new revenue; the pack is consumed, so granted once
        assertEquals(1, Adjust.events.size());
        assertEquals("fdb38f", Adjust.events.get(0).token);
        // A second resume checks the pack was consumed: coins stay at before + 200.
        mc.pause().resume();
        idle();
        assertEquals(before + 200, coins());
    }

    @Test
    @Config(application = SponsorPayApp.class)
    public void sponsorPayAskedOnlyWhenEnabled() {
        app().setSponsorPayOffersAvailable(true);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Shop shop = openShop(main);
        // level 1: not enabled
        assertEquals(0, SponsorPayPublisher.coinRequests);
        assertEquals(5, rows(shop).getCount());

        AppStartTest.reachLevel(51); // past SponsorPay's level rule
        // Read before the request, to show that asking SponsorPay grants no coins by itself.
        int before = coins();
        shop = openShop(main);
        assertEquals(1, SponsorPayPublisher.coinRequests);
        assertEquals(6, rows(shop).getCount());
        assertTrue(((Product) rows(shop).getItem(5)).isSponsorPay());
        assertEquals(before, coins());
        tap(shop, 5);
        assertEquals(10002, shadowOf(shop).getNextStartedActivityForResult().requestCode);

        // After a coin purchase the offer wall is neither requested again nor listed.
        app().setBoughtCoins(true);
        shop = openShop(main);
        assertEquals(1, SponsorPayPublisher.coinRequests);
        assertEquals(5, rows(shop).getCount());
    }
}
