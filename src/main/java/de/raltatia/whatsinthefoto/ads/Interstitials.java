/*
 * Loads one interstitial at a time and shows it between levels. The dismissal is reported through
 * the listener when the ad's activity result comes back with the saved request code. Calls go
 * loadInterstitials, then showInterstitialIfReady, which drops the shown ad so the next load makes
 * a new one. After a dismissal the caller may add showPremiumInterstitial, whose screen reuses
 * that request code.
 */
package de.raltatia.whatsinthefoto.ads;

import android.app.Activity;
import android.content.Intent;

import com.adnetwork.AdNetwork;
import com.seltarex.lifecycle.LifecycleActivity;
import com.seltarex.lifecycle.LifecycleComponent;
import com.seltarex.lifecycle.LifecycleState;

import de.raltatia.whatsinthefoto.WhatsInTheFoto;
import de.raltatia.whatsinthefoto.activity.Premium;

import java.util.Random;

/**
 * Interstitials between levels. An ad shows as an activity for the request code given to
 * showInterstitialIfReady; its result means dismissed. None for premium players.
 */
public class Interstitials implements LifecycleComponent {
	private static final int MIN_LEVEL_FOR_ADS = 5;

	private final Random random = new Random();
	private AdNetwork ad;
	private InterstitialListener listener;
	private boolean isPremium;
	private int premiumInterstitialPercent;
	private boolean preparing;
	private boolean premiumShown;
	private int requestCode = -1;

	public interface InterstitialListener {
		void onDismissed();

		void onFailed();
	}

	public static int getMinLevelForAds() {
		return MIN_LEVEL_FOR_ADS;
	}

	public boolean isAdImpressionPreparing() {
		return preparing;
	}

	public void setIsPremium(boolean isPremium) {
		this.isPremium = isPremium;
	}

	public void setPremiumInterstitialPercent(int percent) {
		premiumInterstitialPercent = percent;
	}

	public void setListener(InterstitialListener listener) {
		this.listener = listener;
	}

	public void loadInterstitials(Activity activity) {
		// Skipped while a loaded ad is still waiting, so it is not replaced.
		if (isPremium || hasInterstitial())
			return;
		ad = new AdNetwork(activity, "interstitial");
		ad.load(new AdNetwork.Listener() {
			@Override
			public void onLoaded() {
			}

			@Override
			public void onNoFill() {
				// With no fill the listener hears onFailed; it is null after the screen is
				// destroyed.
				if (listener != null)
					listener.onFailed();
			}
		});
	}

	public boolean hasInterstitial() {
		return !isPremium && ad != null && ad.isReady();
	}

	public boolean hasMopubInterstitial() {
		return hasInterstitial();
	}

	public void showInterstitialIfReady(Activity activity, int requestCode) {
		if (hasInterstitial()) {
			preparing = true;
			this.requestCode = requestCode;
			WhatsInTheFoto app = WhatsInTheFoto.getInstance();
			app.setAfterFirstAd();
			app.resetCountOfLevelsWithoutAds();
			ad.show(activity, requestCode);
			// A shown ad is not reused; hasInterstitial stays false until loadInterstitials runs
			// again.
			ad = null;
		}
	}

	public void discardPrepare() {
		preparing = false;
	}

	/**
	 * After an ad, offers premium in premiumInterstitialPercent of the cases; its result reports
	 * dismissed once more, and then this returns false.
	 */
	public boolean showPremiumInterstitial(Activity activity) {
		// Draws 0 to 99: with premiumInterstitialPercent 30, draws 0 to 29 show it, so about 30 in
		// 100. After a premium screen the next call resets premiumShown and returns false, so the
		// same dismissal does not open it twice.
		if (premiumShown || isPremium || random.nextInt(100) >= premiumInterstitialPercent) {
			premiumShown = false;
			return false;
		}
		premiumShown = true;
		activity.startActivityForResult(new Intent(activity, Premium.class), requestCode);
		return true;
	}

	@Override
	public void onActivityStateChanged(LifecycleActivity activity, LifecycleState state) {
		// Stops the caller's retries once the screen is gone.
		if (state == LifecycleState.DESTROY)
			listener = null;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the code given to showInterstitialIfReady is consumed; other results go on to other
		// components.
		if (requestCode != this.requestCode)
			return false;
		preparing = false;
		if (listener != null)
			listener.onDismissed();
		return true;
	}
}
