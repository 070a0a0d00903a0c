/*
 * Acts as the process-wide Application object: onCreate sets up crash reporting, analytics, ad
 * tracking, settings, remote config, Facebook and feature flags, then other code reaches it
 * through the static getInstance. A private Settings store keeps the persisted preferences, such
 * as sound, notifications, premium, bought coins, device id and share test group. Session counters
 * and flags live only in memory and start fresh with each process. Several checks combine both
 * kinds of state: SponsorPay eligibility depends on package name, purchases, level and premium
 * state, and getConfig asks RemoteConfig with the current locale and level. Because settings,
 * gameStateAdapter and config are only assigned in onCreate, the instance methods that use them
 * rely on onCreate having run first.
 */
package de.raltatia.whatsinthefoto;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewStub;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.seltarex.controller.Storage;
import com.seltarex.cps.CpsConfiguration;
import com.seltarex.cps.CpsController;
import com.seltarex.cps.CpsUserInfo;
import com.seltarex.lifecycle.LifecycleComponent;
import com.seltarex.logging.GLog;
import com.seltarex.util.Language;
import com.sponsorpay.publisher.SponsorPayPublisher;

import de.raltatia.whatsinthefoto.adapter.AdjustAdapter;
import de.raltatia.whatsinthefoto.adapter.FbEventTracker;
import de.raltatia.whatsinthefoto.adapter.Features;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.ads.AdBannerComponent;
import de.raltatia.whatsinthefoto.ads.Interstitials;
import de.raltatia.whatsinthefoto.billing.PurchaseInterface;
import de.raltatia.whatsinthefoto.billing.SkuRegistry;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class WhatsInTheFoto extends Application
{
	/**
	 * Assigned at the start of onCreate, so getInstance returns null until the Application has
	 * been created.
	 */
	private static WhatsInTheFoto instance;
	
	public static final boolean LOGGING_ENABLED = false;
	/**
	 * Not final: onCreate loads it from Settings and setSoundEnabled keeps it in step with the
	 * stored value, so any code can read it without a Settings reference.
	 */
	public static boolean SOUND_ENABLED = true;
	public static final boolean DEBUG = false;
	
	/**
	 * Values for the share test group; 0 is kept free to mean not yet assigned, both in the cached
	 * field and in storage.
	 */
	public static final int SHARE_USER_TYPE_MSG = 1;
	public static final int SHARE_USER_TYPE_CUSTOM = 2;
	
	public static final String CPS_APP_ID = "YOUR_CPS_APP_ID";
	public static final String CPS_APP_SECRET = "YOUR_CPS_APP_SECRET";
	
	public static final String FLURRY_ID = "YOUR_FLURRY_ID"; 
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public static final String SPONSORPAY_APP_ID = "YOUR_SPONSORPAY_APP_ID";
	public static final String SPONSORPAY_TOKEN = "YOUR_SPONSORPAY_TOKEN";
	public static final String SPONSORPAY_HTTP_TOKEN = "YOUR_SPONSORPAY_HTTP_TOKEN";


	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	protected final String tag = getClass().getSimpleName();	
	private SkuRegistry skuRegistry;
	/**
	 * In-memory only; filled by setSkuPrice and lost on process restart, so getSkuPrice returns
	 * null for any sku not set in this process.
	 */
	private HashMap<String, String> skuPrices;
	private RemoteConfig config;
	private Settings settings;
	/**
	 * Level read once in onCreate; later level changes do not update it, unlike getConfig, which
	 * reads the live level.
	 */
	private int startLevel;
	private AdjustAdapter adjustAdapter;
	private FbEventTracker fbEventTracker;
	/**
	 * Lazy cache for getShareTestUserType; 0 means Settings has not been asked yet.
	 */
	private int shareTestUserType;
	private GameStateAdapter gameStateAdapter;
	private int countOfLevelsPlayedInSession;
	/**
	 * Only resetCountOfLevelsWithoutAds lowers this counter; the levels-played counter only grows
	 * during a session.
	 */
	private int countOfLevelsWithoutAds;
	private boolean isAfterFirstAd;
	private boolean isFirstSession;
	private boolean isDailyChallengeAvailable;
	private boolean areSponsorPayOffersAvailable;
	
	@Override
	public void onCreate() 
	{		
		super.onCreate();
		instance = this;
		
		// Registered before the remaining setup steps, so crashes raised by them occur with
		// Crashlytics already in place.
		Fabric.with(this, new Crashlytics());

		adjustAdapter = createAdjustAdapter();
		fbEventTracker = FbEventTracker.getInstance(this);
		shareTestUserType = 0;
		countOfLevelsPlayedInSession = 0;
		countOfLevelsWithoutAds = 0;
		isAfterFirstAd = false;
		
		GLog.setLoggingEnabled(LOGGING_ENABLED);
		FlurryAgent.init(this, FLURRY_ID);
		FlurryAgent.setLogEvents(LOGGING_ENABLED);
		
		
		//By default we assume that SponsorPay Offers are not available.
		areSponsorPayOffersAvailable = false;
		
		// Must come before startLevel is read and before initSponsorPay, whose eligibility check
		// reads the current level.
		gameStateAdapter = GameStateAdapter.getInstance(this);
		
		//Level the user is at when the app starts
		startLevel = gameStateAdapter.getLevel();
		//Still at the first level -> first session
		isFirstSession = startLevel == 1;
				
		//Daily Challenge is disabled by default and enabled for DE, EN, FR.
		final String language = getString(R.string.language);		
		isDailyChallengeAvailable = language.equals("de") || language.equals("en") || language.equals("fr");
		
		// Settings must exist before SOUND_ENABLED is loaded and before any getter that delegates
		// to it is called.
		settings = new Settings(this);
		SOUND_ENABLED = settings.isSoundEnabled();
		skuRegistry = createSkuRegistry();
		skuPrices = new HashMap<>();
		config = new RemoteConfig();
		// When offline, the config object still exists but is not loaded; loadRemoteConfig can be
		// called later, and isRemoteConfigLoaded reports whether that has happened.
		if (isOnline()) {
			loadRemoteConfig();
		}

		FacebookSdk.sdkInitialize(getApplicationContext());
		
		// initCps reads Features.getInstance, so it can only be called after this line has run.
		Features.initialize(this);
		
		// Runs last because isSponsorPayEnabled reads both gameStateAdapter and settings, which
		// are assigned above.
		initSponsorPay();
	}
	
	/**
	 * Overrides SponsorPay's UI texts only when isSponsorPayEnabled holds at startup; a player who
	 * passes level 50 later in the session gets the overrides on the next process start.
	 */
	private void initSponsorPay() {
		if (isSponsorPayEnabled()) {
		    SponsorPayPublisher.setCustomUIString(SponsorPayPublisher.UIStringIdentifier.ERROR_DIALOG_TITLE, getString(R.string.ERROR_DIALOG_TITLE));
		    SponsorPayPublisher.setCustomUIString(SponsorPayPublisher.UIStringIdentifier.ERROR_LOADING_OFFERWALL_NO_INTERNET_CONNECTION, getString(R.string.ERROR_NO_INTERNET_CONNECTION));
		    SponsorPayPublisher.setCustomUIString(SponsorPayPublisher.UIStringIdentifier.ERROR_LOADING_OFFERWALL, getString(R.string.ERROR_LOADING_OFFERWALL));
		    SponsorPayPublisher.setCustomUIString(SponsorPayPublisher.UIStringIdentifier.GENERIC_ERROR, getString(R.string.GENERIC_ERROR));
		    SponsorPayPublisher.setCustomUIString(SponsorPayPublisher.UIStringIdentifier.DISMISS_ERROR_DIALOG, getString(R.string.DISMISS_ERROR_DIALOG));
		    SponsorPayPublisher.setCustomUIString(SponsorPayPublisher.UIStringIdentifier.LOADING_INTERSTITIAL, getString(R.string.LOADING_INTERSTITIAL));
		    SponsorPayPublisher.setCustomUIString(SponsorPayPublisher.UIStringIdentifier.LOADING_OFFERWALL, getString(R.string.LOADING_OFFERWALL));
		    // The currency name is lower-cased using the default locale.
		    SponsorPayPublisher.setCustomUIString(SponsorPayPublisher.UIStringIdentifier.VCS_DEFAULT_CURRENCY, getString(R.string.coins).toLowerCase());
		    SponsorPayPublisher.setCustomUIString(SponsorPayPublisher.UIStringIdentifier.VCS_COINS_NOTIFICATION, getString(R.string.CONGRATS_OFFERWALL));
		}
	}

	/**
	 * Protected factories let a subclass supply its own adapter or registry; each is called once
	 * from onCreate.
	 */
	protected AdjustAdapter createAdjustAdapter() {
		return new AdjustAdapter();
	}
	
	protected SkuRegistry createSkuRegistry() {
		return new SkuRegistry();
	}
	
	public SkuRegistry getSkuRegistry() {
		return skuRegistry;
	}
	
	public void setSkuPrice(String sku, String price) {
		skuPrices.put(sku, price);
	}
	
	/**
	 * Asks Settings only on the first call, and Settings assigns and stores a group itself when
	 * none is stored yet.
	 */
	public int getShareTestUserType() {
		if (shareTestUserType == 0) {
			shareTestUserType = settings.getShareTestValue(); 
		}
		return shareTestUserType;
	}
	
	public AdjustAdapter getAdjustAdapter() {
		return adjustAdapter;
	}
	
	/**
	 * Calls getInstance again each time the held tracker reports it is not initialized, so callers
	 * receive a new instance instead of the uninitialized one.
	 */
	public FbEventTracker getFbEventTracker() {
		if (!fbEventTracker.isInitialized()) {
			fbEventTracker = FbEventTracker.getInstance(this);
		}
		return fbEventTracker;
	}
	
	public boolean isAfterFirstAd() {
		return isAfterFirstAd;
	}
	
	public void setAfterFirstAd() {
		isAfterFirstAd = true;
	}
	
	public int getCountOfLevelsPlayedInSession() {
		return countOfLevelsPlayedInSession;
	}
	
	public void incCountOfLevelsPlayedInSession() {
		++countOfLevelsPlayedInSession;
	}
	
	public int getCountOfLevelsWithoutAds() {
		return countOfLevelsWithoutAds;
	}
	
	public void incCountOfLevelsWithoutAds() {
		++countOfLevelsWithoutAds;
	}
	
	public void resetCountOfLevelsWithoutAds() {
		countOfLevelsWithoutAds = 0;
	}
	
	public String getSkuPrice(String sku) {
		return skuPrices.get(sku);
	}
	
	public static WhatsInTheFoto getInstance() {
		return instance;
	}
	
	public boolean isHintNotificationEnabled() {
		return settings.isHintNotificationEnabled();
	}
	
	public boolean isBonusNotificationEnabled() {
		return settings.isBonusNotificationEnabled();
	}

	public boolean isDailyChallengeAvailable() {
		return isDailyChallengeAvailable;
	}
	
	public boolean areSponsorPayOffersAvailable() {
		return areSponsorPayOffersAvailable;
	}
	
	public void setSponsorPayOffersAvailable(boolean areSponsorPayOffersAvailable) {
		this.areSponsorPayOffersAvailable = areSponsorPayOffersAvailable;
	}

	public void setHintNotificationEnabled(boolean isHintNotificationEnabled) {
		settings.setHintNotificationEnabled(isHintNotificationEnabled);
	}
	
	public void setBonusNotificationEnabled(boolean isBonusNotificationEnabled) {
		settings.setBonusNotificationEnabled(isBonusNotificationEnabled);
	}
	
	public void setSoundEnabled(boolean enabled) {
		settings.setSoundEnabled(enabled);
		SOUND_ENABLED = enabled;
	}
	
	/**
	 * Uses the current default locale and the current level, not startLevel, so the result can
	 * change as the player advances or the locale changes.
	 */
	public RemoteConfig.ConfigData getConfig() {
		final Locale locale = Locale.getDefault();
		return config.getConfig(locale, gameStateAdapter.getLevel());
	}
	
	public boolean isRemoteConfigLoaded() {
		return config.isLoaded();
	}
	
	public void loadRemoteConfig() {
		config.load();
	}
	
	public int getStartLevel() {
		return startLevel;
	}
	
	/**
	 * Returns true as soon as any network is connected or connecting; a missing
	 * ConnectivityManager or network list is treated as offline.
	 */
	public boolean isOnline() 
	{
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) 
		{
			final NetworkInfo[] netInfos = cm.getAllNetworkInfo();
			if(netInfos != null) 
			{
				for (NetworkInfo netInfo : netInfos)
				{
					if (netInfo.isConnectedOrConnecting())
					{
						return true;
					}
				}
			}	
		}
		
		return false;
	}
	
	/**
	 * Does nothing unless Features enables CPS. The mock flag follows DEBUG, and the user info
	 * carries a null first argument plus the stored premium flag.
	 */
	public void initCps() 
	{
		final Features features = Features.getInstance();
		if (features.isCpsEnabled()) 
		{
			CpsConfiguration config = new CpsConfiguration();
			config.setAppId(getCpsAppId());
			config.setAppSecret(CPS_APP_SECRET);
			config.setContext(this);
			config.setLanguage(Language.getDefaultLanguage());
			config.setMock(DEBUG);
			
			CpsController.init(config);
			CpsController.getInstance().setUserInfo(new CpsUserInfo(null, isPremium()));
		}
	}

	
	/**
	 * Persisted key-value store named settings, built on Storage. Each getter supplies its own
	 * default when a key is absent: notifications and sound default to on, while the premium,
	 * coin-purchase and info-seen flags default to off.
	 */
	private class Settings extends Storage 
	{
		private static final String KEY_SHARE_TEST_USER = "shareTestUser";
		private static final String KEY_SOUND = "sound";
		private static final String KEY_FIRSTSTART = "firstStart";
		private static final String KEY_DEVICEID = "deviceId";
		private static final String KEY_IS_PREMIUM = "isPremium";
		private static final String KEY_HAS_BOUGHT_COINS = "hasBoughtCoins";
		private static final String KEY_HAS_SEEN_SPONSORPAY_INFO = "hasSeenSponsorPayInfo";
		private static final String KEY_HINT_NOTIFICATION = "hintNotification";
	    private static final String KEY_BONUS_NOTIFICATION = "bonusNotification";

		public Settings(Context context) 
		{
			super(context, "settings");
		}
		
		public boolean isHintNotificationEnabled() {
			return receiveBoolean(KEY_HINT_NOTIFICATION, true);
		}
		
		public boolean isBonusNotificationEnabled() {
			return receiveBoolean(KEY_BONUS_NOTIFICATION, true);
		}

		public boolean hasBoughtCoins() {
			return receiveBoolean(KEY_HAS_BOUGHT_COINS, false);
		}
		
		public boolean hasSeenSponsorPayInfo() {
			return receiveBoolean(KEY_HAS_SEEN_SPONSORPAY_INFO, false);
		}

		public void setHintNotificationEnabled(boolean isHintNotificationEnabled) {
			storeBoolean(KEY_HINT_NOTIFICATION, isHintNotificationEnabled);
		}
		
		public void setBonusNotificationEnabled(boolean isBonusNotificationEnabled) {
			storeBoolean(KEY_BONUS_NOTIFICATION, isBonusNotificationEnabled);
		}

		public void setBoughtCoins(boolean hasBoughtCoins) {
			storeBoolean(KEY_HAS_BOUGHT_COINS, hasBoughtCoins);
		}
		
		public void setSeenSponsorPayInfo(boolean hasSeenSponsorPayInfo) {
			storeBoolean(KEY_HAS_SEEN_SPONSORPAY_INFO, hasSeenSponsorPayInfo);
		}
		
		public void setIsPremium(boolean isPremium) {
			storeBoolean(KEY_IS_PREMIUM, isPremium);
		}
		
		public boolean isPremium() {
			return receiveBoolean(KEY_IS_PREMIUM, false);
		}
		
		public boolean isSoundEnabled() {
			return receiveBoolean(KEY_SOUND, true);
		}
		
		public void setSoundEnabled(boolean enabled) {
			storeBoolean(KEY_SOUND, enabled);
		}
		
		public String getDeviceId() {
			return receiveString(KEY_DEVICEID);
		}
		
		public void setDeviceId(String deviceId) {
			storeString(KEY_DEVICEID, deviceId);
		}
		
		/**
		 * Read-once flag: the first call ever returns true and stores false, so every later call,
		 * even in a new process, returns false. Calling it just to check the value consumes the
		 * flag.
		 */
		public boolean isFirstStart() {
			final boolean isFirst = receiveBoolean(KEY_FIRSTSTART, true);
			storeBoolean(KEY_FIRSTSTART, false);
			return isFirst;
		}
		
		/**
		 * 0 means no group is stored, so one is drawn with even odds. For example, Math.random 0.3
		 * gives SHARE_USER_TYPE_MSG (1) and 0.7 gives SHARE_USER_TYPE_CUSTOM (2). The result is
		 * stored, so the user stays in that group on later calls.
		 */
		public int getShareTestValue() {
			int shareTest = (int) receiveLong(KEY_SHARE_TEST_USER);
			if (shareTest == 0) {
				shareTest = Math.random() < 0.5 ? SHARE_USER_TYPE_MSG : SHARE_USER_TYPE_CUSTOM;
				storeLong(KEY_SHARE_TEST_USER, shareTest);
			}
			return shareTest;
		}
	}
	
	public boolean isFirstStart() {
		return settings.isFirstStart();
	}
	
	public boolean isPremium() {
		return settings.isPremium();
	}
	
	/**
	 * All four conditions must hold: one of three exact package names, no coin purchase, level
	 * above 50 (51 qualifies, 50 does not), and not premium.
	 */
	public boolean isSponsorPayEnabled() {
	    final String packageName = getPackageName();
	    return (packageName.equals("de.raltatia.whatsinthefoto.es") || packageName.equals("de.raltatia.whatsinthefoto.de") || packageName.equals("de.raltatia.whatsinthefoto.us")) &&
                !hasBoughtCoins() && gameStateAdapter.getLevel() > 50 && !isPremium();
	}
	
	/**
	 * Compares exact package names only; any package not in this list gets false.
	 */
	public boolean hasDownloadableContent() {
	    final String packageName = getPackageName();
        return packageName.equals("de.raltatia.whatsinthefoto.us") ||
                packageName.equals("de.raltatia.whatsinthefoto.de") ||
                packageName.equals("de.raltatia.whatsinthefoto.fr") ||
                packageName.equals("de.raltatia.whatsinthefoto.it") ||
                packageName.equals("de.raltatia.whatsinthefoto.es") ||
                packageName.equals("de.raltatia.whatsinthefoto.amzn.us") ||
                packageName.equals("de.raltatia.whatsinthefoto.amzn.de") ||
                packageName.equals("de.raltatia.whatsinthefoto.amzn.fr") ||
                packageName.equals("de.raltatia.whatsinthefoto.amzn.it") ||
                packageName.equals("de.raltatia.whatsinthefoto.amzn.es");
	}
	
	/**
	 * Pool packages live in the app files directory as level plus poolId plus .zip, so poolId 3
	 * maps to level3.zip; deletePoolPackage builds the same path.
	 */
	public boolean existsPoolPackage(int poolId) {
		final File poolPackage = new File(getFilesDir().getAbsolutePath() + "/level" + poolId + ".zip");
		return poolPackage.exists();
	}
	
	/**
	 * Returns false when the file does not exist or cannot be removed.
	 */
	public boolean deletePoolPackage(int poolId) {
		final File poolPackage = new File(getFilesDir().getAbsolutePath() + "/level" + poolId + ".zip");
		return poolPackage.delete();
	}
	
	/**
	 * Requires the offers flag set through setSponsorPayOffersAvailable, the same eligibility as
	 * isSponsorPayEnabled, and the info not yet marked as seen.
	 */
	public boolean shallShowSponsorPayInfo() {
		return areSponsorPayOffersAvailable && isSponsorPayEnabled() && !settings.hasSeenSponsorPayInfo();
	}
	
	public void setSeenSponsorPayInfo(boolean hasSeenSponsorPayInfo) {
		settings.setSeenSponsorPayInfo(hasSeenSponsorPayInfo);
	}
	
	public String getCpsAppId() {
	    return CPS_APP_ID;
	}
	
	/**
	 * Stores the flag and also pushes it to CpsController, so CPS sees the new premium state
	 * without waiting for initCps.
	 */
	public void setIsPremium(boolean isPremium) {
		settings.setIsPremium(isPremium);
		CpsController.getInstance().setUserInfo(new CpsUserInfo(null, isPremium));
	}
	
	public void setBoughtCoins(boolean hasBoughtCoins) {
		settings.setBoughtCoins(hasBoughtCoins);
	}
	
	public boolean hasBoughtCoins() {
		return settings.hasBoughtCoins();
	}
	
	public boolean isFirstSession() {
		return isFirstSession;
	}
	
	/**
	 * Creates a random UUID on the first call and persists it, so later calls, across restarts,
	 * return the same id.
	 */
	public String getPersistentDeviceId() {
		String id = settings.getDeviceId();
		if (id == null) {
			id = UUID.randomUUID().toString();
			
			settings.setDeviceId(id);
		}
		
		GLog.v(tag, "deviceId " + id);
		
		return id;
	}
	
	/**
	 * Each factory returns a new object on every call; callers own the instance they receive.
	 */
	public PurchaseInterface createPurchaseInterface() {
		return new PurchaseInterface();
	}
	
	public Interstitials createInterstitials() {
		return new Interstitials();
	}

	public LifecycleComponent createBanner(ViewStub vsBanner) {
		return new AdBannerComponent(vsBanner);
	}
	
	/**
	 * Falls back to an empty string when the package info lookup fails.
	 */
	public String getLocalizedVersionName() {
		String versionName = "";
		try {
	        final String packageName = getPackageName();
	        // The slice at 27 drops the 27-character prefix "de.raltatia.whatsinthefoto.", so
	        // "de.raltatia.whatsinthefoto.amzn.us" yields "amzn.us" and the result reads "amzn.us-"
	        // plus the version name. A package name shorter than 27 characters makes substring
	        // throw, and only NameNotFoundException is caught here.
	        versionName = packageName.substring(27) + "-" + getPackageManager().getPackageInfo(packageName, 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
		return versionName;
	}
	
	/**
	 * Returns only the version name, without the package suffix that getLocalizedVersionName adds,
	 * or an empty string if the lookup fails.
	 */
	public String getVersionName() {
		String versionName = "";
		try {
			final String packageName = getPackageName();
			versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException ignored) {

		}
		return versionName;
	}
}
