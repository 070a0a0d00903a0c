/*
 * Runs one round of the photo guessing game. Four photos are loaded off the UI thread, the player
 * fills answer slots from a letter keyboard, and paid jokers hide wrong letters or reveal correct
 * ones. A correct answer opens a reward dialog, and its next button uses remote-config counters to
 * decide whether an interstitial plays before next() and nextQuiz() set up the following puzzle.
 * Share buttons, chosen by language and installed apps, either build a collage image for a
 * messaging app through a file provider URI or open a social share dialog with link content.
 * Puzzle, coins, level and joker usage live in GameStateAdapter, so initKeys() can replay joker
 * effects when a puzzle is shown again.
 */
package de.raltatia.whatsinthefoto.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.seltarex.cps.CpsController;
import com.seltarex.graphic.diming.BackgroundDimingTouchAdapter;
import com.seltarex.logging.GLog;
import com.seltarex.system.Device;
import com.seltarex.system.Recycler;
import com.seltarex.util.TypefaceFactory;
import com.google.gson.Gson;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import de.raltatia.whatsinthefoto.R;
import de.raltatia.whatsinthefoto.RemoteConfig;
import de.raltatia.whatsinthefoto.WhatsInTheFoto;
import de.raltatia.whatsinthefoto.activity.core.WhatsInTheFotoActivity;
import de.raltatia.whatsinthefoto.adapter.FlurryAdapter;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.adapter.SoundAdapter;
import de.raltatia.whatsinthefoto.adapter.VideoInterstitialTrackingAdapter;
import de.raltatia.whatsinthefoto.ads.Interstitials;
import de.raltatia.whatsinthefoto.animator.AnimatorAdapter;
import de.raltatia.whatsinthefoto.cps.CPSAdapter;
import de.raltatia.whatsinthefoto.dialog.DownloadProgressDialog;
import de.raltatia.whatsinthefoto.dialog.RewardDialog;
import de.raltatia.whatsinthefoto.entity.GameState;
import de.raltatia.whatsinthefoto.entity.Puzzle;
import de.raltatia.whatsinthefoto.widget.ActionBar;
import de.raltatia.whatsinthefoto.widget.KeyboardView;
import de.raltatia.whatsinthefoto.widget.SlotLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Quiz extends WhatsInTheFotoActivity implements SlotLayout.SlotListener, KeyboardView.OnKeyClickListener, RewardDialog.RewardDialogListener
{
	/**
	 * Log tag taken from the runtime class, so a subclass logs under its own simple name.
	 */
	protected final String tag = getClass().getSimpleName();

	private final static String WHATSAPP_PACKAGENAME = "com.whatsapp";
	private final static String VK_PACKAGENAME = "com.vkontakte.android";
	private final static String OK_PACKAGENAME = "ru.ok.android";
	private final static String FBMESSENGER_PACKAGENAME = "com.facebook.orca";
	private final static String FB_PACKAGENAME = "com.facebook.katana";
	/**
	 * Request code passed to the interstitial when it is shown, so its result is recognisable in
	 * onActivityResult.
	 */
	private final static int REQUEST_INTERSTITIAL = 1001;
	/**
	 * Milliseconds to wait after asking an interstitial to show; if this activity still has window
	 * focus then, abortInterstitialViewRunnable gives up and moves on to the next puzzle.
	 */
	private final static int INTERSTITIAL_START_TIMEOUT = 3000;

	/**
	 * Subfolder of the app's private files directory; initShareFolder empties it before each new
	 * share image is written, so only the latest collage stays on disk.
	 */
	private final static String SHARE_FOLDER_NAME = "/whatsapp_share";

	private Puzzle photo;
	private KeyboardView kvKeyboard;
	private ImageView ivZoom;
	private SlotLayout slSlotbar;
	private RelativeLayout rlWrapperPhotos;
	private ImageView[] ivPhotos;
	private TextView tvCopyright;
	private FrameLayout flLoadingIndicator;
	private FrameLayout flWrapperZoom;
	private LinearLayout llShareButtons;
	private RelativeLayout rlSlotbarWrapper;
	private Interstitials interstitials;
	private Handler loadInterstitialHandler;
	private View vJokerRemove;
	private View vJokerReveal;
	private ActionBar actionBar;

	/**
	 * Package of the default messaging app found by initMmsPackagename; it stays null when none is
	 * found, and then no MMS share button is added.
	 */
	private String mmsPackagename;
	private BitmapDrawable mmsIcon;
	/**
	 * Composited MMS button image, cached so createMmsIcon returns it again while its bitmap
	 * exists; onDestroy recycles it together with the other share buttons.
	 */
	private BitmapDrawable customMmsIcon;

	/**
	 * Created in onCreate on the UI thread, so results posted by the image loader thread run on
	 * the UI thread.
	 */
	private Handler imagesReadyHandler;
	private ObjectAnimator bounceRemove;
	private ObjectAnimator bounceReveal;
	/**
	 * Set in onStart and onStop; the timer tasks check it so no bounce animation is posted while
	 * the activity is stopped.
	 */
	private boolean stopped = false;
	/**
	 * Makes onResume load the first puzzle once; later resumes keep the puzzle on screen.
	 */
	private boolean isFirstResume = true;

	private Timer timerReveal;
	private Timer timerRemove;
	private SoundAdapter sound;
	private GameStateAdapter gameStateAdapter;

	/**
	 * True when the current level falls on a planned ad slot (see isAdOnTime); it only affects
	 * which analytics events are logged.
	 */
	private boolean isOnPlannedSlot;
	/**
	 * Result of the older slot rule in isReadyForAds, also used only for analytics in
	 * onRewardNextClicked.
	 */
	private boolean isOnOldSlot;
	private boolean isPremium;
	private Chartboost chartboost;
	/**
	 * Result of isAdTime for the current puzzle; onRewardNextClicked shows an interstitial only
	 * when it is true.
	 */
	private boolean shouldShowInterstitial;

	private VideoInterstitialTrackingAdapter videoInterstitialTrackingAdapter;
	
	private ShareDialog fbShareDialog;
	private MessageDialog fbMessageDialog;
	private UUID fbShareCallId;
	private CallbackManager callbackManager;
	/**
	 * Records which share buttons were added, as names joined by dashes, for example
	 * "FB-WhatsApp-MMS"; it is logged each time a puzzle is solved.
	 */
	private String shareConfig = "";

	/**
	 * Exposes the handler that schedules interstitial loading and the show timeout, so other code
	 * can post to or cancel on the same queue.
	 */
	public Handler getLoadInterstitialHandler()
	{
		return loadInterstitialHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final WhatsInTheFoto app = WhatsInTheFoto.getInstance();
		videoInterstitialTrackingAdapter = VideoInterstitialTrackingAdapter.getInstance();

		// FB share dialog init
		fbShareDialog = new ShareDialog(this);
		fbMessageDialog = new MessageDialog(this);
		callbackManager = CallbackManager.Factory.create();
		// Callbacks fire only if onActivityResult forwards results to callbackManager, which it
		// does.
		fbShareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
		{

			@Override
			public void onSuccess(Sharer.Result result)
			{
				Log.v("Quiz", "onSuccess result: " + result);
				// Without the native app installed, a success result may not come with a post id,
				// so that case alone is not counted as a share.
				boolean isFbAppInstalled = Device.isAppInstalled(Quiz.this, FB_PACKAGENAME);
				// Count the share only if the FB app is installed or a post id was returned
				if (isFbAppInstalled || result.getPostId() != null)
				{
					FlurryAdapter.logDidFacebookShare();
					app.getAdjustAdapter().trackFbShare();
					app.getFbEventTracker().trackDidFbShare();
				}
			}

			@Override
			public void onCancel()
			{
				Log.v("Quiz", "onCancel");
			}

			@Override
			public void onError(FacebookException error)
			{
				Log.e("Quiz", "onError", error);
			}
		});
		fbMessageDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
		{

			@Override
			public void onSuccess(Sharer.Result result)
			{
				Log.v("Quiz", "onSuccess result: " + result);
			}

			@Override
			public void onCancel()
			{
				Log.v("Quiz", "onCancel");
			}

			@Override
			public void onError(FacebookException error)
			{
				Log.e("Quiz", "onError", error);
			}
		});
		// Must run before initShareButtons, because the share layouts decide on the MMS button by
		// whether mmsPackagename is null.
		initMmsPackagename();

		// One dimming touch handler is shared by the joker buttons and every share button.
		BackgroundDimingTouchAdapter backgroundDimmer = new BackgroundDimingTouchAdapter();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (app.isOnline())
			if (!app.isRemoteConfigLoaded())
				app.loadRemoteConfig();
		if (!CpsController.isInitialized())
			app.initCps();
		setContentView(R.layout.activity_quiz);

		llShareButtons = (LinearLayout) findViewById(R.id.llShareButtons);
		imagesReadyHandler = new Handler();
		loadInterstitialHandler = new Handler();
		CPSAdapter cpsManager = CPSAdapter.getInstance();
		// A pending CPS loader from an earlier screen is cancelled so it does not keep running
		// while a puzzle is shown.
		if (cpsManager != null)
			cpsManager.cancelLoader();
		sound = SoundAdapter.getInstance(this);
		gameStateAdapter = GameStateAdapter.getInstance(this);
		// The coin callback may come from a non-UI thread, so the action bar update is posted with
		// runOnUiThread, and it is skipped while actionBar is still null.
		gameStateAdapter.setGameStateListener(new GameStateAdapter.GameStateListener()
		{

			@Override
			public void onNumberOfCoinsChanged(final int numberOfCoins)
			{
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						if (actionBar != null)
						{
							actionBar.setCoins(numberOfCoins);
						}
					}
				});
			}
		});

		this.isPremium = getApplicationContext().isPremium();

		actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setOnClickListener(this);

		rlWrapperPhotos = (RelativeLayout) findViewById(R.id.rlWrapperPhotos);
		ivPhotos = new ImageView[4];
		ivPhotos[0] = (ImageView) rlWrapperPhotos.findViewById(R.id.ivPhoto1);
		ivPhotos[0].setOnClickListener(this);
		ivPhotos[1] = (ImageView) rlWrapperPhotos.findViewById(R.id.ivPhoto2);
		ivPhotos[1].setOnClickListener(this);
		ivPhotos[2] = (ImageView) rlWrapperPhotos.findViewById(R.id.ivPhoto3);
		ivPhotos[2].setOnClickListener(this);
		ivPhotos[3] = (ImageView) rlWrapperPhotos.findViewById(R.id.ivPhoto4);
		ivPhotos[3].setOnClickListener(this);

		flWrapperZoom = (FrameLayout) findViewById(R.id.flWrapperZoom);
		ivZoom = (ImageView) findViewById(R.id.ivZoom);
		tvCopyright = (TextView) findViewById(R.id.tvCopyright);

		slSlotbar = (SlotLayout) findViewById(R.id.slSlotbar);
		slSlotbar.setSlotListener(this);

		rlSlotbarWrapper = (RelativeLayout) findViewById(R.id.rlSlotbarWrapper);

		vJokerRemove = findViewById(R.id.ivJokerRemove);
		vJokerRemove.setOnClickListener(this);

		vJokerRemove.setOnTouchListener(backgroundDimmer);

		// Each joker button moves up 100 pixels and bounces back within 400 ms; the timers started
		// in onStart replay it.
		bounceRemove = ObjectAnimator.ofFloat(vJokerRemove, "translationY", 0f, -100f, 0f);
		bounceRemove.setInterpolator(new BounceInterpolator());
		bounceRemove.setDuration(400);
		bounceRemove.setRepeatMode(ValueAnimator.RESTART);
		bounceRemove.addListener(new AnimatorAdapter()
		{
			public void onAnimationStart(Animator animation)
			{
			}
		});

		vJokerReveal = findViewById(R.id.ivJokerReveal);
		vJokerReveal.setOnClickListener(this);

		vJokerReveal.setOnTouchListener(backgroundDimmer);

		bounceReveal = ObjectAnimator.ofFloat(vJokerReveal, "translationY", 0f, -100f, 0f);
		bounceReveal.setInterpolator(new BounceInterpolator());
		bounceReveal.setDuration(400);
		bounceReveal.setRepeatMode(ValueAnimator.RESTART);
		bounceReveal.addListener(new AnimatorAdapter()
		{
			public void onAnimationStart(Animator animation)
			{
			}
		});

		kvKeyboard = (KeyboardView) findViewById(R.id.kvKeyboard);
		kvKeyboard.setOnKeyClickListener(this);
		// Joker buttons are sized to one keyboard key so they line up with the keyboard grid.
		int sideLength = kvKeyboard.getSideLength();

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vJokerRemove.getLayoutParams();
		params.width = sideLength;
		params.height = sideLength;

		params = (RelativeLayout.LayoutParams) vJokerReveal.getLayoutParams();
		params.width = sideLength;
		params.height = sideLength;

		findViewById(R.id.ivKakoTalk).setVisibility(View.GONE);
		
		// Share button sizes come from the slot bar, so slSlotbar must be set before this call.
		initShareButtons(backgroundDimmer);

		initLayout();

		// The three ad flags are computed here and again in nextQuiz, so they always describe the
		// puzzle that is about to be played.
		shouldShowInterstitial = isAdTime();
		isOnPlannedSlot = isAdOnTime();
		isOnOldSlot = isReadyForAds();

		// Init Chartboost
		chartboost = Chartboost.sharedChartboost();
		chartboost.onCreate(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE", null);

		interstitials = app.createInterstitials();
		bindComponentToLifecycle(interstitials);
		// Interstitials are only preloaded here when no level has been counted yet in this
		// session; after that, next() starts loading before each following puzzle.
		if (app.getCountOfLevelsPlayedInSession() == 0)
		{
			loadInterstitial();
		}

		flLoadingIndicator = (FrameLayout) findViewById(R.id.flLoadingIndicator);
	}

	/**
	 * Finds the messaging app that handles MMS. Before KitKat it resolves a VIEW intent with the
	 * mms-sms type, and from KitKat on a SENDTO intent with the mmsto scheme. A result naming
	 * ResolverActivity means the system would show a chooser because no default is set, so it
	 * falls back to the stock MMS package if that is installed.
	 */
	private void initMmsPackagename()
	{
		Intent sendIntent = new Intent();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			sendIntent.setAction(Intent.ACTION_VIEW);
			sendIntent.setType("vnd.android-dir/mms-sms");
			sendIntent.putExtra("sms_body", "");
		}
		else
		{
			sendIntent.setAction(Intent.ACTION_SENDTO);
			sendIntent.setData(Uri.parse("mmsto:"));
			sendIntent.putExtra("sms_body", "");
		}
		ResolveInfo resInfo = getPackageManager().resolveActivity(sendIntent, 0);
		if (resInfo != null && !resInfo.activityInfo.name.equals("com.android.internal.app.ResolverActivity"))
		{
			mmsPackagename = resInfo.activityInfo.packageName;
		}
		else if (Device.isAppInstalled(Quiz.this, "com.android.mms"))
		{
			mmsPackagename = "com.android.mms";
		}
	}

	/**
	 * Button side is 1.2 times a slot side, rounded, for example a slot of 100 px gives (int)(120
	 * + 0.5) = 120 px. The language resource string decides between the Russian layout and the
	 * default one.
	 */
	private void initShareButtons(BackgroundDimingTouchAdapter backgroundDimmer)
	{
		int sideLength = slSlotbar.getSideLengthSlot();
		int shareButtonSideLength = (int) (sideLength * 1.2 + 0.5);
		if (getString(R.string.language).equals("ru"))
			addShareButtonsRu(shareButtonSideLength, backgroundDimmer);
		else
		// No Russian-specific layout
			addShareButtonsDefault(shareButtonSideLength, backgroundDimmer);
	}

	/**
	 * Uses the drawable resource id as the view id as well, which is how onClick tells share
	 * buttons apart.
	 */
	private void addShareButton(int idDrawable, int shareButtonSideLength, final BackgroundDimingTouchAdapter backgroundDimmer)
	{
		addShareButton(getResources().getDrawable(idDrawable), idDrawable, shareButtonSideLength, backgroundDimmer);
	}

	/**
	 * idButton becomes the view id and is separate from the image, so the MMS button can show a
	 * composed bitmap while still being handled as btn_sms in onClick.
	 */
	private void addShareButton(Drawable drawable, int idButton, final int shareButtonSideLength, final BackgroundDimingTouchAdapter backgroundDimmer)
	{
		ImageView ivShareButton = new ImageView(this);
		ivShareButton.setBackgroundDrawable(drawable);
		ivShareButton.setOnClickListener(this);
		ivShareButton.setOnTouchListener(backgroundDimmer);
		ivShareButton.setId(idButton);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(shareButtonSideLength, shareButtonSideLength);
		ivShareButton.setLayoutParams(params);
		llShareButtons.addView(ivShareButton);
	}

	/**
	 * Russian layout: VK, Odnoklassniki and WhatsApp are added whenever installed, then Facebook,
	 * Messenger, MMS and the generic share button fill in only while fewer than three are shown.
	 * For example, with only WhatsApp installed plus a default messaging app, the result is
	 * WhatsApp, MMS and the generic share button.
	 */
	private void addShareButtonsRu(int shareButtonSideLength, final BackgroundDimingTouchAdapter backgroundDimmer)
	{
		int nShareButtons = 0;
		if (Device.isAppInstalled(Quiz.this, VK_PACKAGENAME))
		{
			addShareButton(R.drawable.btn_vkontakte, shareButtonSideLength, backgroundDimmer);
			nShareButtons++;
			shareConfig += "VK";
		}
		if (Device.isAppInstalled(Quiz.this, OK_PACKAGENAME))
		{
			addShareButton(R.drawable.btn_odnoklassniki, shareButtonSideLength, backgroundDimmer);
			nShareButtons++;
			shareConfig += "-Odnoklassniki";
		}
		if (Device.isAppInstalled(Quiz.this, WHATSAPP_PACKAGENAME))
		{
			addShareButton(R.drawable.btn_whatsapp, shareButtonSideLength, backgroundDimmer);
			nShareButtons++;
			shareConfig += "-WhatsApp";
		}
		if (nShareButtons < 3 && Device.isAppInstalled(Quiz.this, FB_PACKAGENAME))
		{
			addShareButton(R.drawable.btn_facebook_new, shareButtonSideLength, backgroundDimmer);
			nShareButtons++;
			shareConfig += "-FB";
		}
		if (nShareButtons < 3 && Device.isAppInstalled(Quiz.this, FBMESSENGER_PACKAGENAME))
		{
			addShareButton(R.drawable.btn_fbmessenger, shareButtonSideLength, backgroundDimmer);
			nShareButtons++;
			shareConfig += "-FbMessenger";
		}
		if (nShareButtons < 3 && mmsPackagename != null)
		{
			customMmsIcon = createMmsIcon();
			addShareButton(customMmsIcon, R.drawable.btn_sms, shareButtonSideLength, backgroundDimmer);
			shareConfig += "-MMS";
			nShareButtons++;
		}
		if (nShareButtons < 3)
		{
			addShareButton(R.drawable.btn_share, shareButtonSideLength, backgroundDimmer);
			nShareButtons++;
			shareConfig += "-CustomShare";
		}
	}

	/**
	 * Default layout: the Facebook button is added with no installation check, then WhatsApp and
	 * Messenger when installed. MMS and the generic share button are added only while fewer than
	 * three buttons exist. For example, with Facebook and WhatsApp present, MMS becomes the third
	 * button if mmsPackagename is set, and otherwise the generic button is.
	 */
	private void addShareButtonsDefault(int shareButtonSideLength, final BackgroundDimingTouchAdapter backgroundDimmer)
	{
		int nShareButtons = 0;
		addShareButton(R.drawable.btn_facebook_new, shareButtonSideLength, backgroundDimmer);
		nShareButtons++;
		shareConfig += "FB";
		if (Device.isAppInstalled(Quiz.this, WHATSAPP_PACKAGENAME))
		{
			addShareButton(R.drawable.btn_whatsapp, shareButtonSideLength, backgroundDimmer);
			nShareButtons++;
			shareConfig += "-WhatsApp";
		}
		if (Device.isAppInstalled(Quiz.this, FBMESSENGER_PACKAGENAME))
		{
			addShareButton(R.drawable.btn_fbmessenger, shareButtonSideLength, backgroundDimmer);
			nShareButtons++;
			shareConfig += "-FbMessenger";
		}
		if (nShareButtons < 3 && mmsPackagename != null)
		{
			customMmsIcon = createMmsIcon();
			addShareButton(customMmsIcon, R.drawable.btn_sms, shareButtonSideLength, backgroundDimmer);
			shareConfig += "-MMS";
			nShareButtons++;
		}
		if (nShareButtons < 3)
		{
			addShareButton(R.drawable.btn_share, shareButtonSideLength, backgroundDimmer);
			shareConfig += "-CustomShare";
			nShareButtons++;
		}
	}

	/**
	 * English layout: WhatsApp if installed, otherwise Messenger if installed, then one extra
	 * button chosen by the app's share test user type. The message type adds the MMS button only
	 * when a messaging package was found, and the custom type adds the generic share button.
	 */
	private void addShareButtonsEn(int shareButtonSideLength, final BackgroundDimingTouchAdapter backgroundDimmer)
	{
		final WhatsInTheFoto app = WhatsInTheFoto.getInstance();
		boolean hasWhatsApp = false;
		if (Device.isAppInstalled(Quiz.this, WHATSAPP_PACKAGENAME))
		{
			addShareButton(R.drawable.btn_whatsapp, shareButtonSideLength, backgroundDimmer);
			hasWhatsApp = true;
		}
		if (!hasWhatsApp && Device.isAppInstalled(Quiz.this, FBMESSENGER_PACKAGENAME))
		{
			addShareButton(R.drawable.btn_fbmessenger, shareButtonSideLength, backgroundDimmer);
		}
		int shareUserType = app.getShareTestUserType();
		if (shareUserType == WhatsInTheFoto.SHARE_USER_TYPE_MSG && mmsPackagename != null)
		{
			customMmsIcon = createMmsIcon();
			addShareButton(customMmsIcon, R.drawable.btn_sms, shareButtonSideLength, backgroundDimmer);
		}
		else if (shareUserType == WhatsInTheFoto.SHARE_USER_TYPE_CUSTOM)
		{
			addShareButton(R.drawable.btn_share, shareButtonSideLength, backgroundDimmer);
		}
	}

	/**
	 * Adds Messenger and then WhatsApp, each only when installed, and nothing else.
	 */
	private void addShareButtonsFr(int shareButtonSideLength, final BackgroundDimingTouchAdapter backgroundDimmer)
	{
		if (Device.isAppInstalled(Quiz.this, FBMESSENGER_PACKAGENAME))
		{
			addShareButton(R.drawable.btn_fbmessenger, shareButtonSideLength, backgroundDimmer);
		}
		if (Device.isAppInstalled(Quiz.this, WHATSAPP_PACKAGENAME))
		{
			addShareButton(R.drawable.btn_whatsapp, shareButtonSideLength, backgroundDimmer);
		}
	}

	/**
	 * Returns the cached icon while its bitmap is present. Otherwise it draws the btn_sms
	 * background into a new ARGB bitmap and then draws the messaging app's icon with SRC_ATOP, so
	 * the icon shows only where the background is opaque. Returns null when mmsPackagename is null
	 * or the package cannot be found.
	 */
	private BitmapDrawable createMmsIcon()
	{
		Canvas canvas;
		Paint paint;
		BitmapDrawable result = null;
		if (customMmsIcon == null || customMmsIcon.getBitmap() == null)
		{
			Bitmap mmsIconBgFromResource = BitmapFactory.decodeResource(getResources(), R.drawable.btn_sms);
			Bitmap mmsIconBg = Bitmap.createBitmap(mmsIconBgFromResource.getWidth(), mmsIconBgFromResource.getHeight(), Bitmap.Config.ARGB_8888);
			if (mmsPackagename != null)
			{
				try
				{
					final Drawable appIcon = getPackageManager().getApplicationIcon(mmsPackagename);
					if (appIcon instanceof BitmapDrawable)
					{
						mmsIcon = (BitmapDrawable) appIcon;
					}
					else
					{
						// Other icons, such as adaptive ones, are drawn into a bitmap first.
						Bitmap appIconBitmap = Bitmap.createBitmap(mmsIconBg.getWidth(), mmsIconBg.getHeight(), Bitmap.Config.ARGB_8888);
						appIcon.setBounds(0, 0, appIconBitmap.getWidth(), appIconBitmap.getHeight());
						appIcon.draw(new Canvas(appIconBitmap));
						mmsIcon = new BitmapDrawable(getResources(), appIconBitmap);
					}
					canvas = new Canvas(mmsIconBg);
					paint = new Paint();
					paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
					canvas.drawBitmap(mmsIconBgFromResource, 0, 0, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
					// The icon target spans 15.3% to 100% of the width and 5.1% to 89.8% of the
					// height, for example (15.3, 5.1, 100, 89.8) on a 100x100 background.
					canvas.drawBitmap(mmsIcon.getBitmap(), null, new RectF(mmsIconBg.getWidth() * 0.153f, mmsIconBg.getHeight() * 0.051f, mmsIconBg.getWidth(), mmsIconBg.getHeight() * 0.898f), paint);
					result = new BitmapDrawable(getResources(), mmsIconBg);
				}
				catch (PackageManager.NameNotFoundException e)
				{
				}
			}
			// Only the decoded resource is recycled; mmsIconBg lives on inside the returned
			// drawable.
			mmsIconBgFromResource.recycle();
		}
		else
		{
			result = customMmsIcon;
		}
		return result;
	}

	/**
	 * Older ad slot rule: ads enabled, not a bonus puzzle, past the first session or at the
	 * minimum ad level, and either no level counted yet this session or a count divisible by the
	 * interval. With an interval of 3, counts 0, 3 and 6 qualify and 7 does not.
	 */
	private boolean isReadyForAds()
	{
		WhatsInTheFoto app = WhatsInTheFoto.getInstance();
		RemoteConfig.ConfigData config = app.getConfig();
		final GameStateAdapter gameStateAdapter = GameStateAdapter.getInstance(this);
		int countOfLevelsPlayedInSession = app.getCountOfLevelsPlayedInSession();
		return config.isAdInterstitialEnabled() && !gameStateAdapter.isBonusPuzzle() && (!app.isFirstSession() || gameStateAdapter.getLevel() >= Interstitials.getMinLevelForAds())
		// we need to show the first ad, no matter whether we are on a planned slot or not
		// but only if the player reached the minimum level for ads
				&& (countOfLevelsPlayedInSession == 0 || countOfLevelsPlayedInSession % config.getAdInterstitialInterval() == 0);
	}

	/**
	 * Decides whether an interstitial is due. The level must be at least the minimum ad level, the
	 * session must have played at least the configured offset of levels, and after the first ad
	 * the count of levels without ads plus one must reach the interval. For example, with start
	 * level 10, level 12 and offset 3, 12 - 10 + 1 = 3 passes; with interval 4, two levels without
	 * ads gives 2 + 1 - 4 < 0 and fails.
	 */
	private boolean isAdTime()
	{
		final WhatsInTheFoto app = WhatsInTheFoto.getInstance();
		final RemoteConfig.ConfigData config = app.getConfig();
		int countOfLevelsWithoutAds = app.getCountOfLevelsWithoutAds();
		return config.isAdInterstitialEnabled() && !gameStateAdapter.isBonusPuzzle() && gameStateAdapter.getLevel() >= Interstitials.getMinLevelForAds()
		// we need to show the first ad, but only if the game session reached the session level offset
				&& (gameStateAdapter.getLevel() - app.getStartLevel() + 1 >= config.getAdInterstitialSessionLevelOffset())
				// after the first ad, only every certain number of levels
				&& (!app.isAfterFirstAd() || countOfLevelsWithoutAds + 1 - config.getAdInterstitialInterval() >= 0);

	}

	/**
	 * Narrower than isAdTime: the second clause needs the level count to hit the interval exactly,
	 * for example two levels without ads with an interval of 3 gives 2 + 1 - 3 = 0. Because the
	 * session offset check inside isAdTime equals adTimeFirstSlot, this returns the same value as
	 * isAdTime whenever the latter is true.
	 */
	private boolean isAdOnTime()
	{
		final WhatsInTheFoto app = WhatsInTheFoto.getInstance();
		final RemoteConfig.ConfigData config = app.getConfig();
		boolean adTime = isAdTime();
		boolean adTimeFirstSlot = gameStateAdapter.getLevel() - app.getStartLevel() + 1 >= config.getAdInterstitialSessionLevelOffset();
		boolean adTimeOtherSlots = app.getCountOfLevelsWithoutAds() + 1 - config.getAdInterstitialInterval() == 0;
		return adTime && (adTimeFirstSlot || adTimeOtherSlots);
	}

	/**
	 * Prepares the next puzzle. It refreshes the premium and ad flags first, then asks initPuzzle
	 * for a puzzle. With none left it opens Main, setting the success dialog if nothing is
	 * unsolved. Otherwise it updates the action bar, hides the zoom view, recycles the old bitmaps
	 * and starts the background image loader.
	 */
	private void nextQuiz()
	{
		flLoadingIndicator.setVisibility(View.GONE);
		this.isPremium = getApplicationContext().isPremium();
		videoInterstitialTrackingAdapter.setVideoInterstitial(false);
		this.shouldShowInterstitial = isAdTime();
		this.isOnPlannedSlot = isAdOnTime();
		this.isOnOldSlot = isReadyForAds();

		boolean noLevel = !initPuzzle();
		if (noLevel)
		{
			if (!gameStateAdapter.hasUnsolvedPhotos())
				Main.setSuccessDialog();
			openActivity(Main.class);
		}
		else
		{
			if (!gameStateAdapter.isBonusPuzzle())
				actionBar.setLevel(gameStateAdapter.getLevel());
			actionBar.setCoins(gameStateAdapter.getNumberOfCoins());
			flWrapperZoom.setVisibility(View.INVISIBLE);

			// Old bitmaps are released before the loader thread starts, and the loader replaces
			// them on the UI thread when it finishes.
			Recycler.recycle(ivPhotos[0]);
			Recycler.recycle(ivPhotos[1]);
			Recycler.recycle(ivPhotos[2]);
			Recycler.recycle(ivPhotos[3]);
			Recycler.recycle(ivZoom);

			Thread thread = new Thread(new ImageLoaderRunnable());
			thread.start();

			trackTryLevel();
		}
	}

	private void trackTryLevel()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Level", String.valueOf(gameStateAdapter.getLevel()));
		FlurryAdapter.logTryLevel(params);
		FlurryAdapter.logScreenGuess();
		int shareUserType = getApplicationContext().getShareTestUserType();
		switch (shareUserType)
		{
		case WhatsInTheFoto.SHARE_USER_TYPE_MSG:
			FlurryAdapter.logMessageShareUser(mmsPackagename);
			break;
		case WhatsInTheFoto.SHARE_USER_TYPE_CUSTOM:
			FlurryAdapter.logCustomShareUser();
			break;
		}
	}

	/**
	 * Picks the saved bonus puzzle when bonus mode is on and one exists, with a gold level label.
	 * Otherwise it takes the regular photo and clears the bonus flag, so a missing bonus puzzle
	 * also ends bonus mode. Returns false only when no puzzle is available, and initKeys runs only
	 * for a real puzzle.
	 */
	@SuppressLint("DefaultLocale")
	private boolean initPuzzle()
	{
		boolean hasPuzzle = false;
		Puzzle bonusPuzzle = gameStateAdapter.getBonusPuzzle();
		if (gameStateAdapter.isBonusPuzzle() && bonusPuzzle != null)
		{
			actionBar.setLevelLabel(getString(R.string.bonusTitle).toUpperCase());
			actionBar.setLevelLabelColor(0xFFFFD700);
			photo = bonusPuzzle;
		}
		else
		{
			photo = gameStateAdapter.getPhoto();
			gameStateAdapter.useBonusPuzzle(false);
		}
		if (photo != null)
		{
			initKeys();
			hasPuzzle = true;
		}
		return hasPuzzle;
	}

	/**
	 * Does nothing while an impression is being prepared, which keeps a load from starting twice.
	 * On a failed load it reschedules interstitialLoadRunnable after 5 seconds, removing any
	 * pending copy first so only one retry is queued.
	 */
	private void loadInterstitial()
	{
		final WhatsInTheFoto app = getApplicationContext();
		final RemoteConfig.ConfigData config = app.getConfig();
		if (!interstitials.isAdImpressionPreparing())
		{
			interstitials.setIsPremium(this.isPremium);
			interstitials.setPremiumInterstitialPercent(config.getPremiumInterstitialPercent());
			interstitials.setListener(new Interstitials.InterstitialListener()
			{
				public void onDismissed()
				{
					// The show timeout is cancelled because the ad did appear and was closed.
					loadInterstitialHandler.removeCallbacks(abortInterstitialViewRunnable);
					// For package names starting with "de.raltatia.whatsinthefoto.amzn." no premium
					// interstitial is tried. Otherwise next() is only called here when
					// showPremiumInterstitial returns false.
					if (app.getPackageName().startsWith("de.raltatia.whatsinthefoto.amzn.") || !interstitials.showPremiumInterstitial(Quiz.this))
					{
						next();
					}
				}

				public void onFailed()
				{
					loadInterstitialHandler.removeCallbacks(interstitialLoadRunnable);
					loadInterstitialHandler.postDelayed(interstitialLoadRunnable, 5000);
				}
			});
			loadInterstitialHandler.post(interstitialLoadRunnable);
		}
	}

	/**
	 * A finished bonus puzzle returns to Main; otherwise interstitial loading starts before the
	 * next regular puzzle is prepared.
	 */
	private void next()
	{
		if (gameStateAdapter.isBonusPuzzle())
		{
			openActivity(Main.class);
		}
		else
		{
			loadInterstitial();
			nextQuiz();
		}
	}

	/**
	 * Fits the photo grid, slot bar and keyboard onto the screen. The grid is square, with side
	 * equal to the screen width minus two big gaps, and the keyboard sits at the bottom. If the
	 * slot bar would overlap the grid, the grid shrinks to fit above the slot bar. Otherwise the
	 * slot bar moves to the middle of the space between grid and keyboard. For example, a 1080 px
	 * wide screen with a 32 px gap gives a 1016 px grid.
	 */
	private void initLayout()
	{
		Resources res = getResources();
		int actionBarHeight = res.getDimensionPixelSize(R.dimen.actionBarHeight);
		int stitchHeight = res.getDimensionPixelSize(R.dimen.stitchHeight);
		int marginBig = res.getDimensionPixelOffset(R.dimen.gapBig);

		DisplayMetrics displayMetrics = res.getDisplayMetrics();
		int photoWrapperSideLength = displayMetrics.widthPixels - marginBig * 2;
		int bottomStitch = actionBarHeight + stitchHeight;
		int bottomPhotoWrapper = bottomStitch + marginBig + photoWrapperSideLength;
		int keyboardTop = displayMetrics.heightPixels - (kvKeyboard.getSideLength() + kvKeyboard.getMarginVertical()) * kvKeyboard.getRowCount();
		int slotHeight = slSlotbar.getSideLengthSlot();
		int slotTop = keyboardTop - marginBig - slotHeight;

		if (slotTop < bottomPhotoWrapper)
		{
			// Making photo wrapper smaller
			photoWrapperSideLength = slotTop - bottomStitch - marginBig * 2;
		}
		else
		{
			// Moving photo wrapper
			slotTop = (int) (keyboardTop - (keyboardTop - bottomPhotoWrapper) / 2D - slotHeight / 2D);
		}
		// Init photo wrapper after possible resize
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlWrapperPhotos.getLayoutParams();
		params.width = photoWrapperSideLength;
		params.height = photoWrapperSideLength;

		// Each photo fills a quarter of the square with 7% padding, for example a 500 px photo
		// gets (int)(35 + 0.5) = 35 px padding.
		int photoSideLength = photoWrapperSideLength / 2;
		int photoPadding = (int) (photoSideLength * .07 + 0.5);
		for (int i = 0; i < ivPhotos.length; i++)
		{
			params = (RelativeLayout.LayoutParams) ivPhotos[i].getLayoutParams();
			params.width = photoSideLength;
			params.height = photoSideLength;
			ivPhotos[i].setPadding(photoPadding, photoPadding, photoPadding, photoPadding);
		}

		// Init slot bar layout
		params = (RelativeLayout.LayoutParams) rlSlotbarWrapper.getLayoutParams();
		params.topMargin = slotTop;

		ImageView ivSlotBackground = new ImageView(this);
		ivSlotBackground.setImageResource(R.drawable.bg_solution);
		int backgroundWidth = displayMetrics.widthPixels;
		int intrinsicWidth = ivSlotBackground.getDrawable().getIntrinsicWidth();
		int intrinsicHeight = ivSlotBackground.getDrawable().getIntrinsicHeight();
		// Scales the slot background to the screen width while keeping its aspect ratio, for
		// example a 540x60 drawable on a 1080 px screen becomes 120 px high.
		int backgroundHeight = (int) ((float) backgroundWidth / (float) intrinsicWidth * intrinsicHeight + 0.5);

		RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(backgroundWidth, backgroundHeight);
		// Centres the background on the slot bar vertically; a 120 px background behind a 100 px
		// slot starts 10 px above slotTop.
		backgroundLayoutParams.topMargin = (slotHeight - backgroundHeight) / 2 + slotTop;
		ivSlotBackground.setLayoutParams(backgroundLayoutParams);
		((RelativeLayout) findViewById(R.id.rlQuiz)).addView(ivSlotBackground, 0);

	}

	/**
	 * Delete joker, usable twice per puzzle. It gathers the keyboard letters that are not hidden
	 * by earlier deletes and not needed by the solution. Vector.remove drops one occurrence per
	 * solution letter, so repeated letters are kept as needed, for example keys AABCD with
	 * solution AB leave A, C and D. The first use removes half of these at random and the second
	 * removes all that remain. 80 coins are charged only if something was to be removed.
	 */
	public void doJokerDelete()
	{
		final boolean isBonus = gameStateAdapter.isBonusPuzzle();
		final int nDeleteJokersUsed = isBonus ? gameStateAdapter.getCountDeleteJokersBonusUsed() : gameStateAdapter.getCountDeleteJokersUsed();
		if (nDeleteJokersUsed != 2)
		{
			final int nDeleteJokersUsedUpdated = nDeleteJokersUsed + 1;
			ArrayList<Integer> jokerIndices;
			if (isBonus)
			{
				gameStateAdapter.incrementDeleteJokersBonusUsed();
				jokerIndices = gameStateAdapter.getDeleteJokerBonusIndices();
			}
			else
			{
				gameStateAdapter.incrementDeleteJokersUsed();
				jokerIndices = gameStateAdapter.getDeleteJokerIndices();
			}

			ArrayList<String> keys = kvKeyboard.getKeys();
			Vector<String> wrongKeys = new Vector<String>(keys);
			if (jokerIndices != null)
			{
				// Saved delete indices are mapped back to their letters and removed from the
				// candidate list, so letters already deleted are not counted again.
				for (int i = jokerIndices.size() - 1; i >= 0; i--)
				{
					wrongKeys.remove(keys.get(jokerIndices.get(i)));
				}
			}

			String solution = photo.getSolution();
			for (int i = 0; i < solution.length(); i++)
			{
				wrongKeys.remove(String.valueOf(solution.charAt(i)));
			}

			Collections.shuffle(wrongKeys);

			int run;
			if (nDeleteJokersUsedUpdated > 1)
			{
				run = wrongKeys.size();
			}
			else
			{
				// Integer division: 7 wrong letters give 3 on the first use.
				run = wrongKeys.size() / 2;
			}

			for (int i = 0; i < run; i++)
			{
				int index = kvKeyboard.getVisibleKeyIndex(wrongKeys.get(i));
				if (index > -1)
				{
					if (isBonus)
					{
						gameStateAdapter.addDeleteJokerBonusIndex(index);
					}
					else
					{
						gameStateAdapter.addDeleteJokerIndex(index);
					}
					kvKeyboard.hideKey(index);
				}
				else
				{
					// When the wrong letter is not visible it sits in an unlocked slot. Clearing
					// that slot returns it to the keyboard, and i is stepped back so the same
					// letter is looked up again and now hidden.
					boolean success = slSlotbar.clearUnlockedSlot(wrongKeys.get(i));
					if (success)
						i--;
				}
			}
			if (run > 0)
			{
				gameStateAdapter.removeCoins(80);
			}
			sound.joker();
			if (nDeleteJokersUsedUpdated == 2)
			{
				vJokerRemove.setEnabled(false);
			}
		}
	}

	/**
	 * Reveal joker: picks a random unlocked slot and its correct letter. If no visible key carries
	 * that letter, the slot holding it is cleared to return it to the keyboard. The key is hidden,
	 * the slot index saved, the slot locked with the letter, and 60 coins are charged.
	 */
	public void doJokerShow()
	{
		ArrayList<Integer> unlockedIndices = slSlotbar.getUnlockedSlotIndices();
		Collections.shuffle(unlockedIndices);

		int slotIndex = unlockedIndices.get(0);
		String correctKey = String.valueOf(photo.getSolution().charAt(slotIndex));

		int keyIndex = kvKeyboard.getVisibleKeyIndex(correctKey);
		if (keyIndex == -1)
		{
			slSlotbar.clearUnlockedSlot(correctKey);
			keyIndex = kvKeyboard.getVisibleKeyIndex(correctKey);
		}
		kvKeyboard.hideKey(keyIndex);

		if (gameStateAdapter.isBonusPuzzle())
			gameStateAdapter.addShowJokerBonusIndex(slotIndex);
		else
			gameStateAdapter.addShowJokerIndex(slotIndex);

		slSlotbar.lockSlot(slotIndex, correctKey);

		gameStateAdapter.removeCoins(60);

		sound.joker();
	}

	/**
	 * Bounce timers run only for non-premium players, and only between onStart and onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		if (chartboost != null)
		{
			chartboost.onStart(this);
		}
		stopped = false;
		if (!isPremium)
		{
			startJokerButtonTimers();
		}
	}

	/**
	 * Both timers first fire after 10 s and then every 10 s; the remove button is offset by 200 ms
	 * so the two bounces follow each other. TimerTask runs on a background thread, so the
	 * animation start is posted to the UI thread through the action bar.
	 */
	private void startJokerButtonTimers()
	{
		timerReveal = new Timer();
		timerReveal.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				if (!stopped)
				{
					actionBar.post(new Runnable()
					{
						@Override
						public void run()
						{
							bounceReveal.start();
						}
					});
				}
			}
		}, 10 * 1000, 10 * 1000);

		timerRemove = new Timer();
		timerRemove.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				if (!stopped)
				{
					actionBar.post(new Runnable()
					{
						@Override
						public void run()
						{
							bounceRemove.start();
						}
					});
				}
			}
		}, 10 * 1000 + 200, 10 * 1000);
	}

	@Override
	public void onBackPressed()
	{
		// Chartboost gets the back press first; the activity is left only when it does not consume
		// it.
		if (!chartboost.onBackPressed())
			super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The first puzzle is loaded here rather than in onCreate, and only on the first resume,
		// so coming back from the shop or an ad keeps the current puzzle.
		if (isFirstResume)
		{
			isFirstResume = false;
			nextQuiz();
		}
		FlurryAdapter.logScreenGuess();
		WhatsInTheFoto app = WhatsInTheFoto.getInstance();
		if (!CpsController.isInitialized())
			app.initCps();
		publishFacebookInstall(getString(R.string.facebookAppId));
		requestSponsorPayCoins();
		// The free coins hint appears once, because it is marked as seen right after being shown.
		if (app.shallShowSponsorPayInfo())
		{
			new AlertDialog.Builder(this).setMessage(R.string.wantFreeCoins).setPositiveButton(R.string.toTheShop, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					goToShop();
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.notToTheShop, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).show();

			app.setSeenSponsorPayInfo(true);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Hides the loading spinner shown while an interstitial starts, so it is not visible when
		// the user returns.
		flLoadingIndicator.setVisibility(View.GONE);
		if (videoInterstitialTrackingAdapter.isVideoInterstitial())
		{
			FlurryAdapter.logVideoInterstitialDelay(videoInterstitialTrackingAdapter.getAdNetwork(), videoInterstitialTrackingAdapter.getDelay());
		}

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (chartboost != null)
		{
			chartboost.onStop(this);
		}
		stopped = true;
		// Timers are cancelled here and new ones are created in onStart, so there is one pair per
		// started period.
		stopJokerButtonTimers();
	}

	/**
	 * Null checks cover premium players, whose timers are never created, and purge drops any
	 * cancelled tasks still queued.
	 */
	private void stopJokerButtonTimers()
	{
		if (timerReveal != null)
		{
			timerReveal.cancel();
			timerReveal.purge();
		}
		if (timerRemove != null)
		{
			timerRemove.cancel();
			timerRemove.purge();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (chartboost != null)
		{
			chartboost.onDestroy(this);
		}

		Recycler.recycle(ivPhotos[0]);
		Recycler.recycle(ivPhotos[1]);
		Recycler.recycle(ivPhotos[2]);
		Recycler.recycle(ivPhotos[3]);
		Recycler.recycle(ivZoom);

		// Share button bitmaps, including the composed MMS icon, are released along with the photo
		// bitmaps.
		int nShareButtons = llShareButtons.getChildCount();
		View v;
		for (int iShareButton = 0; iShareButton < nShareButtons; iShareButton++)
		{
			v = llShareButtons.getChildAt(iShareButton);
			if (v instanceof ImageView)
				Recycler.recycle((ImageView) v);
		}
	}

	/**
	 * Reward dialog's next action. It logs the slot analytics and moves on directly unless an
	 * interstitial is due. When offline, it continues only if a MoPub interstitial is already
	 * loaded. If an interstitial is ready, it shows the spinner, shows the ad and arms the 3 s
	 * abort timeout; onDismissed or the timeout then calls next(). Otherwise it goes straight to
	 * next().
	 */
	@Override
	public void onRewardNextClicked()
	{
		if (isOnOldSlot)
		{
			FlurryAdapter.logInterstitialSlot();
		}
		if (isOnPlannedSlot)
		{
			FlurryAdapter.logNewInterstitialSlot();
		}
		if (shouldShowInterstitial)
		{
			WhatsInTheFoto app = getApplicationContext();
			if (!app.isOnline())
			{
				if (!interstitials.hasMopubInterstitial())
				{
					if (isOnPlannedSlot)
					{
						FlurryAdapter.logInterstitialFailedNoNetwork();
					}
					next();
					return;
				}
				FlurryAdapter.logInterstitialNoNetworkButReady();
			}
			if (interstitials.hasInterstitial())
			{
				flLoadingIndicator.setVisibility(View.VISIBLE);
				interstitials.showInterstitialIfReady(this, REQUEST_INTERSTITIAL);
				loadInterstitialHandler.postDelayed(abortInterstitialViewRunnable, INTERSTITIAL_START_TIMEOUT);
			}
			else
			{
				if (isOnPlannedSlot)
				{
					FlurryAdapter.logInterstitialAdNotReady();
				}
				next();
			}
		}
		else
		{
			next();
		}
	}

	/**
	 * Dispatches on view ids. Share buttons use their drawable resource ids as view ids, as set in
	 * addShareButton, while the other views use layout ids.
	 */
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		HashMap<String, String> params = new HashMap<String, String>();
		WhatsInTheFoto app = WhatsInTheFoto.getInstance();
		if (v.getId() == R.id.abHome)
		{
			onBackPressed();
		}
		else if (v.getId() == R.id.tvCoins)
		{
			goToShop();
		}
		else if (v.getId() == R.id.ivPhoto1 || v.getId() == R.id.ivPhoto2 || v.getId() == R.id.ivPhoto3 || v.getId() == R.id.ivPhoto4)
		{
			toggleZoom((ImageView) v);
		}
		else if (v.getId() == R.id.flWrapperZoom)
		{
			// The zoom overlay is clickable only while visible, so null means close, and
			// toggleZoom reads no image in that case.
			toggleZoom(null);
		}
		else if (v.getId() == R.drawable.btn_facebook_new)
		{
			FlurryAdapter.logTryFacebookShare();
			app.getAdjustAdapter().tryFbShare();
			app.getFbEventTracker().trackTryFbShare();
			if (ShareDialog.canShow(ShareLinkContent.class))
				fbShareDialog.show(createFbShareLinkContent());
		}
		else if (v.getId() == R.drawable.btn_vkontakte)
		{
			FlurryAdapter.logTryVkShare();
			shareOnMessenger(VK_PACKAGENAME, getString(R.string.vkcomShareLink));
		}
		else if (v.getId() == R.drawable.btn_odnoklassniki)
		{
			FlurryAdapter.logTryOdnoklassnikiShare();
			shareOnMessenger(OK_PACKAGENAME, getString(R.string.okruShareLink));
		}
		else if (v.getId() == R.drawable.btn_whatsapp)
		{
			FlurryAdapter.logTryWhatsAppShare();
			app.getAdjustAdapter().tryWhatsAppShare();
			app.getFbEventTracker().trackTryWhatsAppShare();
			shareOnMessenger(WHATSAPP_PACKAGENAME, getString(R.string.whatsAppShareLink));
		}
		else if (v.getId() == R.drawable.btn_fbmessenger)
		{
			FlurryAdapter.logTryFbMessengerShare();
			app.getAdjustAdapter().tryFbMessengerShare();
			app.getFbEventTracker().trackTryFBMessengerShare();
			if (MessageDialog.canShow(ShareLinkContent.class))
				fbMessageDialog.show(createFbMessengerShareLinkContent());
		}
		else if (v.getId() == R.drawable.btn_sms)
		{
			FlurryAdapter.logTryMmsShare();
			app.getAdjustAdapter().tryMessageShare();
			app.getFbEventTracker().trackTryMessageShare();
			shareOnMessenger(mmsPackagename, getString(R.string.androidMessageLink));
		}
		else if (v.getId() == R.drawable.btn_share)
		{
			FlurryAdapter.logTryCustomShare();
			app.getAdjustAdapter().tryActivityShare();
			app.getFbEventTracker().trackTryActivityShare();
			// An empty package name makes shareOnMessenger open the custom chooser instead of one
			// fixed app.
			shareOnMessenger("", getString(R.string.customShareLink));

		}
		else if (v.getId() == R.id.ivJokerRemove)
		{
			params.put("type", "remove");
			params.put("levelId", String.valueOf(gameStateAdapter.getPhoto().getId()));
			params.put("levelNumber", String.valueOf(gameStateAdapter.getLevel()));
			params.put("levelNumber50", String.valueOf(gameStateAdapter.getLevel() / 50));
			FlurryAdapter.logTryUseJoker(params);
			// The coin check happens when the user confirms, not when the dialog opens, so the
			// balance is read at that moment; too few coins leads to a shop prompt instead of the
			// joker.
			new AlertDialog.Builder(this).setMessage(getString(R.string.confirmTextJokerRemove, 80)).setNegativeButton(R.string.btnCancel, null).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (gameStateAdapter.getNumberOfCoins() < 80)
					{
						(new AlertDialog.Builder(Quiz.this)).setMessage(R.string.shopInfo).setCancelable(false).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								goToShop();
							}
						}).show();
					}
					else
					{
						doJokerDelete();
					}
				}
			}).show();
		}
		else if (v.getId() == R.id.ivJokerReveal)
		{
			params.put("type", "reveal");
			params.put("levelId", String.valueOf(gameStateAdapter.getPhoto().getId()));
			params.put("levelNumber", String.valueOf(gameStateAdapter.getLevel()));
			params.put("levelNumber50", String.valueOf(gameStateAdapter.getLevel() / 50));
			FlurryAdapter.logTryUseJoker(params);
			new AlertDialog.Builder(this).setMessage(getString(R.string.confirmTextJokerReveal, 60)).setNegativeButton(R.string.btnCancel, null).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (gameStateAdapter.getNumberOfCoins() < 60)
					{
						(new AlertDialog.Builder(Quiz.this)).setMessage(R.string.shopInfo).setCancelable(false).setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								goToShop();
							}
						}).show();
					}
					else
					{
						doJokerShow();
					}
				}
			}).show();
		}
	}

	public void shareOnFbMessenger(String shareFileName, String shareText)
	{
		openShareApp(FBMESSENGER_PACKAGENAME, shareFileName, shareText);
	}

	/**
	 * Builds a custom chooser for the share image. It lists every ACTION_SEND image target, skips
	 * a fixed set of packages including both social apps, grants each remaining target read access
	 * to the file provider URI, and sorts the targets by label. The last one becomes the chooser's
	 * base intent, and the rest are passed as initial intents.
	 */
	private void openCustomShare(String shareFileName, String shareText)
	{
		Uri shareUri = FileProvider.getUriForFile(this, getPackageName()
				+ ".fileprovider", new File(shareFileName));
		Resources resources = getResources();
		PackageManager pm = getPackageManager();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("image/jpg");
		List<ResolveInfo> resInfos = pm.queryIntentActivities(sendIntent, 0);
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		for (int i = 0; i < resInfos.size(); i++)
		{
			ResolveInfo ri = resInfos.get(i);
			String packageName = ri.activityInfo.packageName;
			if (packageName.equals("com.android.bluetooth") || packageName.equals(FB_PACKAGENAME) || packageName.equals(FBMESSENGER_PACKAGENAME) || packageName.equals("com.sec.android.app.FileShareClient") || packageName.equals("com.sec.chaton") || packageName.equals("com.sec.pcw"))
			{
				continue;
			}
			grantUriPermission(packageName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			GLog.d("customShare", packageName);

			Intent intent = new Intent();
			intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
			intent.setAction(Intent.ACTION_SEND);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.putExtra("sms_body", shareText);
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			intent.putExtra(Intent.EXTRA_STREAM, shareUri);
			intent.setType("image/jpg");
			intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
		}
		Collections.sort(intentList, new Comparator<LabeledIntent>()
		{
			@Override
			public int compare(LabeledIntent lhs, LabeledIntent rhs)
			{
				PackageManager pm = getPackageManager();
				return lhs.loadLabel(pm).toString().compareTo(rhs.loadLabel(pm).toString());
			}
		});
		Intent openInChooser = Intent.createChooser(intentList.remove(intentList.size() - 1), resources.getString(R.string.fbShareTitle));
		LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
		openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		startActivity(openInChooser);
	}

	private void toggleZoom(ImageView iv)
	{
		AnimatorSet set;
		if (flWrapperZoom.getVisibility() == View.VISIBLE)
		{
			set = new AnimatorSet();
			set.playTogether(ObjectAnimator.ofFloat(flWrapperZoom, "scaleX", 1f, 0f), ObjectAnimator.ofFloat(flWrapperZoom, "scaleY", 1f, 0f));
			set.addListener(new AnimatorAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					ivZoom.setImageDrawable(null);
					flWrapperZoom.setVisibility(View.INVISIBLE);
				}
			});
		}
		else
		{
			ivZoom.setImageDrawable(iv.getDrawable());
			tvCopyright.setText((String) iv.getTag());

			set = new AnimatorSet();
			// The int animator on visibility makes the overlay visible as the scale-up starts.
			set.playTogether(ObjectAnimator.ofFloat(flWrapperZoom, "scaleX", 0f, 1f), ObjectAnimator.ofFloat(flWrapperZoom, "scaleY", 0f, 1f), ObjectAnimator.ofInt(flWrapperZoom, "visibility", View.VISIBLE));
		}
		set.start();
	}

	/**
	 * Sets up the keyboard and slots for the current puzzle, then replays stored joker effects:
	 * deleted keys are hidden and revealed slots are locked with their letters. Saved reveal
	 * indices stop at the first one past the solution length. If the visible and filled letters
	 * can no longer spell the solution, the keys are regenerated with the second argument true and
	 * the joker state is reset.
	 */
	private void initKeys()
	{
		String keys = gameStateAdapter.generateKeys(photo);
		GLog.v(tag, "photo: " + new Gson().toJson(photo));
		slSlotbar.setSolution(photo.getSolution());
		kvKeyboard.setKeys(keys);
		boolean isBonus = gameStateAdapter.isBonusPuzzle();
		ArrayList<Integer> deleteJokerIndices = isBonus ? gameStateAdapter.getDeleteJokerBonusIndices() : gameStateAdapter.getDeleteJokerIndices();
		ArrayList<Integer> showJokerIndices = isBonus ? gameStateAdapter.getShowJokerBonusIndices() : gameStateAdapter.getShowJokerIndices();
		if (deleteJokerIndices != null)
		{
			for (Integer index : deleteJokerIndices)
			{
				kvKeyboard.hideKey(index);
			}
		}
		if (showJokerIndices != null)
		{
			String solution = photo.getSolution();
			int lenSolution = solution.length();
			for (Integer index : showJokerIndices)
			{
				if (index >= lenSolution)
					break;

				String correctKey = String.valueOf(solution.charAt(index));
				slSlotbar.lockSlot(index, correctKey);
				kvKeyboard.hideKey(kvKeyboard.getVisibleKeyIndex(correctKey));
			}
		}
		int nDeleteJokersUsed = isBonus ? gameStateAdapter.getCountDeleteJokersBonusUsed() : gameStateAdapter.getCountDeleteJokersUsed();

		// Two delete uses is the limit in doJokerDelete, so the button stays disabled for a puzzle
		// that has used both.
		if (nDeleteJokersUsed == 2)
		{
			vJokerRemove.setEnabled(false);
		}
		else
		{
			vJokerRemove.setEnabled(true);
		}
		if (!isSolutionPossible())
		{
			keys = gameStateAdapter.generateKeys(photo, true);
			kvKeyboard.setKeys(keys);
			slSlotbar.setSolution(photo.getSolution());
			deleteJokerIndices.clear();
			showJokerIndices.clear();
			if (isBonus)
			{
				gameStateAdapter.resetDeleteJokersBonus();
			}
			else
			{
				gameStateAdapter.resetDeleteJokers();
			}
		}
		kvKeyboard.setEnabled(true);
	}

	/**
	 * Counts each letter available on visible keys and in filled slots, and compares the counts
	 * with the solution's letter counts. For example, visible ABX plus a filled A allows AAB (A
	 * twice, B once) but not ABB, which needs two Bs.
	 */
	private boolean isSolutionPossible()
	{
		HashMap<Character, Integer> availableLetters = new HashMap<Character, Integer>();
		HashMap<Character, Integer> solutionLetters = new HashMap<Character, Integer>();
		String letters = kvKeyboard.getVisibleKeys();
		int i;
		for (i = 0; i < letters.length(); i++)
		{
			Character c = letters.charAt(i);
			if (!availableLetters.containsKey(c))
			{
				availableLetters.put(c, 1);
			}
			else
			{
				availableLetters.put(c, availableLetters.get(c) + 1);
			}
		}
		letters = slSlotbar.getFilledLetters();
		for (i = 0; i < letters.length(); i++)
		{
			Character c = letters.charAt(i);
			if (!availableLetters.containsKey(c))
			{
				availableLetters.put(c, 1);
			}
			else
			{
				availableLetters.put(c, availableLetters.get(c) + 1);
			}
		}
		String solution = photo.getSolution();
		for (i = 0; i < solution.length(); i++)
		{
			Character c = solution.charAt(i);
			if (!solutionLetters.containsKey(c))
			{
				solutionLetters.put(c, 1);
			}
			else
			{
				solutionLetters.put(c, solutionLetters.get(c) + 1);
			}
		}
		for (Map.Entry<Character, Integer> solutionLetter : solutionLetters.entrySet())
		{
			Character letter = solutionLetter.getKey();
			if (!availableLetters.containsKey(letter) || availableLetters.get(letter) < solutionLetter.getValue())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves a tapped letter into the next free slot and hides its key, so each key is used at most
	 * once.
	 */
	@Override
	public void onKeyClick(String key, int index)
	{
		slSlotbar.fillNextSlot(key);
		kvKeyboard.hideKey(index);
	}

	@Override
	public void onSlotCleared(String key, int index)
	{
		// Returns a cleared letter to the keyboard and re-enables it, since a full but wrong
		// answer had disabled it.
		kvKeyboard.showKey(key);
		kvKeyboard.setEnabled(true);
	}

	/**
	 * Runs on a correct answer. For regular puzzles it bumps the session level count, once the
	 * player qualifies for ads, and always bumps the levels-without-ads count that isAdTime reads.
	 * It logs the share button set keyed by country for the listed English-speaking countries, or
	 * by app language otherwise, then marks the puzzle solved and shows the reward dialog.
	 */
	@Override
	public void onSlotFilledCorrect()
	{
		kvKeyboard.setEnabled(false);
		if (!gameStateAdapter.isBonusPuzzle())
		{
			WhatsInTheFoto app = getApplicationContext();
			if (!app.isFirstSession() || gameStateAdapter.getLevel() >= Interstitials.getMinLevelForAds())
			{
				app.incCountOfLevelsPlayedInSession();
			}
			app.incCountOfLevelsWithoutAds();
		}
		String appLanguage = getString(R.string.language);
		String country = Locale.getDefault().getCountry();
		if (appLanguage.equals("en") && (country.equals("AU") || country.equals("GB") || country.equals("US") || country.equals("CA") || country.equals("IN") || country.equals("PH")))
			FlurryAdapter.logShareConfig(country, shareConfig);
		else
			FlurryAdapter.logShareConfig(appLanguage, shareConfig);
		gameStateAdapter.markPuzzleAsSolved(photo.getId());
		showRewardLayer();
	}

	@Override
	public void onSlotFilledIncorrect()
	{
		kvKeyboard.setEnabled(false);
	}

	/**
	 * Bounce timers stop while the reward dialog is open. The dialog shows the merged solution,
	 * falling back to the plain solution when that is null or empty.
	 */
	private void showRewardLayer()
	{
		stopJokerButtonTimers();
		String rewardSolution = photo.getMergedSolution();
		if (rewardSolution == null || rewardSolution.length() == 0)
		{
			rewardSolution = photo.getSolution();
		}
		RewardDialog dialog = RewardDialog.newInstance(rewardSolution);
		dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
	}

	private void publishFacebookInstall(String applicationId)
	{
		AppEventsLogger.activateApp(this, applicationId);
	}

	/**
	 * Creates the share folder or deletes every file in it, so each share starts from an empty
	 * folder.
	 */
	private void initShareFolder()
	{
		File shareFolder = new File(getFilesDir().getAbsolutePath() + SHARE_FOLDER_NAME);
		if (!shareFolder.exists())
		{
			shareFolder.mkdir();
		}
		else
		{
			File[] shareFiles = shareFolder.listFiles();
			for (File shareFile : shareFiles)
			{
				shareFile.delete();
			}
		}
	}

	/**
	 * Draws the share collage onto a bitmap sized like the background image. It adds the app icon,
	 * name, claim, instructions, the current keyboard letters and one empty box per solution
	 * letter, then the four puzzle photos in a 2x2 grid. It returns null if a photo entry is
	 * missing from the pool archive or reading fails.
	 */
	private Bitmap createShareBitmap()
	{
		Bitmap shareBitmap = null;
		Canvas shareCanvas;
		Paint sharePaint;
		Bitmap shareBitmapBackground = BitmapFactory.decodeResource(getResources(), R.drawable.whatsapp_share_bg);
		shareBitmap = Bitmap.createBitmap(shareBitmapBackground.getWidth(), shareBitmapBackground.getHeight(), Bitmap.Config.ARGB_8888);
		shareCanvas = new Canvas(shareBitmap);
		InputStream is;
		int photoId = photo.getId();
		sharePaint = new Paint();

		final int PIC_WIDTH = 245;
		final int PIC_HEIGHT = 193;
		// The grid is two cells wide and high, 490x386 in total, centred on the background; a 600
		// px wide background gives a horizontal padding of 55.
		final int FRAME_WIDTH = PIC_WIDTH * 2;
		final int FRAME_HEIGHT = PIC_HEIGHT * 2;
		// The cropped source has the same aspect ratio as each destination cell.
		final float FRAME_HEIGHT_FACTOR = (float) PIC_HEIGHT / PIC_WIDTH;

		int bgWidth = shareBitmap.getWidth();
		int bgHeight = shareBitmap.getHeight();
		int horizontalPadding = (bgWidth - FRAME_WIDTH) / 2;
		int verticalPadding = (bgHeight - FRAME_HEIGHT) / 2;

		Rect[] bmpDestinations = { new Rect(horizontalPadding, verticalPadding, horizontalPadding + PIC_WIDTH, verticalPadding + PIC_HEIGHT), new Rect(horizontalPadding + PIC_WIDTH, verticalPadding, horizontalPadding + FRAME_WIDTH, verticalPadding + PIC_HEIGHT), new Rect(horizontalPadding, verticalPadding + PIC_HEIGHT, horizontalPadding + PIC_WIDTH, verticalPadding + FRAME_HEIGHT), new Rect(horizontalPadding + PIC_WIDTH, verticalPadding + PIC_HEIGHT, horizontalPadding + FRAME_WIDTH, verticalPadding + FRAME_HEIGHT) };

		// Old share files are deleted here, before shareOnMessenger writes the new one, so the
		// file it writes next is not removed.
		initShareFolder();

		sharePaint.setFlags(
				Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		// Background
		shareCanvas.drawBitmap(shareBitmapBackground, 0, 0, sharePaint);
		shareBitmapBackground.recycle();

		// Game icon
		is = getResources().openRawResource(R.drawable.ic_launcher_hires);
		Bitmap iconBitmap = BitmapFactory.decodeStream(is);
		shareCanvas.drawBitmap(iconBitmap, new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight()), new Rect(horizontalPadding, 4, horizontalPadding + 76, 84), sharePaint);
		iconBitmap.recycle();

		sharePaint.setTypeface(TypefaceFactory.createFontFromAssets(this, "avenirnextbold.ttf"));
		sharePaint.setColor(Color.WHITE);

		int textSize = 26;
		int textPositionLeft = 148;
		sharePaint.setTextSize(textSize);
		shareCanvas.drawText(getString(R.string.appName), textPositionLeft, 30, sharePaint);

		textSize = 22;
		sharePaint.setTextSize(textSize);
		final String whatsAppShareClaim = getString(R.string.whatsAppShareClaim);
		shareCanvas.drawText(whatsAppShareClaim, (bgWidth - sharePaint.measureText(whatsAppShareClaim)) / 2, 544, sharePaint);

		sharePaint.setTypeface(TypefaceFactory.createFontFromAssets(this, "avenirnextdemibold.ttf"));
		textSize = 18;
		sharePaint.setTextSize(textSize);
		// Puzzle instructions
		shareCanvas.drawText(getString(R.string.fbShareTitle), textPositionLeft, 54, sharePaint);
		// Puzzle letters
		shareCanvas.drawText(getString(R.string.whatsAppShareLettersPrefix, TextUtils.join(", ", kvKeyboard.getKeys())), textPositionLeft, 75, sharePaint);

		final String solutionLabel = getString(R.string.labelSolutionShare);
		final float solutionLabelWidth = sharePaint.measureText(solutionLabel);
		shareCanvas.drawText(solutionLabel, textPositionLeft, 106, sharePaint);

		final Bitmap bgSolutionShare = BitmapFactory.decodeResource(getResources(), R.drawable.bg_solution_share);
		final int letterCount = photo.getSolution().length();
		final int bgSolutionShareWidth = bgSolutionShare.getWidth();
		for (int i = 0; i < letterCount; i++)
		{
			// Boxes advance by 84% of their width, so neighbours overlap; a 30 px box is drawn
			// every 25.2 px after the label.
			shareCanvas.drawBitmap(bgSolutionShare, textPositionLeft + solutionLabelWidth + i * bgSolutionShareWidth * 0.84f, 83, sharePaint);
		}
		bgSolutionShare.recycle();

		try
		{
			String filesDirName = getFilesDir().getAbsolutePath();
			ZipFile poolPackage = null;
			// Photos come from the bonus files, the downloaded pool archive, or the bundled
			// assets, in that order of choice, matching ImageLoaderRunnable.
			if (getApplicationContext().existsPoolPackage(this.photo.getPoolId()))
			{
				poolPackage = new ZipFile(filesDirName + "/level" + photo.getPoolId() + ".zip");
			}

			for (int i = 1; i < 5; i++)
			{
				final Bitmap bmp;
				if (gameStateAdapter.isBonusPuzzle())
				{
					bmp = BitmapFactory.decodeFile(filesDirName + "/bonus_" + i + ".jpg");
				}
				else if (poolPackage != null)
				{
					ZipEntry entry = poolPackage.getEntry("_" + photo.getId() + "_" + i + ".jpg");
					if (entry == null)
					{
						poolPackage.close();
						return null;
					}
					is = poolPackage.getInputStream(entry);
					bmp = BitmapFactory.decodeStream(is);
					is.close();
				}
				else
				{
					is = getAssets().open("_" + photoId + "_" + i + ".jpg");
					bmp = BitmapFactory.decodeStream(is);
					is.close();
				}
				final int width = bmp.getWidth();
				final int height = (int) ((bmp.getHeight() * FRAME_HEIGHT_FACTOR) + 0.5);
				// The source rectangle spans the full bitmap width and `height` rows, with its top
				// at (width - height) / 2. Worked example: a 400x400 photo gives height =
				// (int)(400 * 193f / 245 + 0.5) = 315 and top = 42. It is then scaled into one
				// 245x193 cell.
				shareCanvas.drawBitmap(bmp, new Rect(0, (width - height) / 2, width, (width - height) / 2 + height), bmpDestinations[i - 1], sharePaint);
				bmp.recycle();
			}
			if (poolPackage != null)
				poolPackage.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// A partly drawn image is not shared.
			return null;
		}

		return shareBitmap;
	}

	/**
	 * Writes the collage as a JPEG at quality 75 under a random name in the share folder. It
	 * recycles the bitmap and sends the file with the share text and link, either to one app or,
	 * for an empty package name, through the custom chooser. Nothing is shared if the collage is
	 * null or writing fails.
	 */
	private void shareOnMessenger(String messengerPackageName, String shareLink)
	{
		String shareFileName = getFilesDir().getAbsolutePath() + SHARE_FOLDER_NAME + "/share_" + Math.abs(new Random().nextInt()) + ".jpg";

		Bitmap shareBitmap = createShareBitmap();

		if (shareBitmap != null)
		{
			OutputStream shareFileOutputStream;
			try
			{
				shareFileOutputStream = new FileOutputStream(shareFileName);
				shareBitmap.compress(Bitmap.CompressFormat.JPEG, 75, shareFileOutputStream);
				shareFileOutputStream.flush();
				shareFileOutputStream.close();
			}
			catch (IOException e)
			{
				// A missing or partly written file is not shared.
				return;
			}

			String shareText = getString(R.string.whatsappShareText) + " " + shareLink;

			shareBitmap.recycle();
			if (messengerPackageName.length() == 0)
			{
				openCustomShare(shareFileName, shareText);
			}
			else
			{
				openShareApp(messengerPackageName, shareFileName, shareText);
			}
		}
	}

	/**
	 * Sends the image to one package through the file provider URI. Read permission is granted to
	 * that package directly and through the intent flag, so the receiving app can open the private
	 * file.
	 */
	private void openShareApp(String messengerPackageName, String shareFileName, String shareText)
	{
		Uri shareUri = FileProvider.getUriForFile(this, getPackageName()
				+ ".fileprovider", new File(shareFileName));
		grantUriPermission(messengerPackageName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent sendIntent = new Intent();

		sendIntent.setPackage(messengerPackageName);
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		sendIntent.putExtra("sms_body", shareText);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("image/jpg");
		sendIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
		startActivity(sendIntent);
	}

	private ShareLinkContent createFbMessengerShareLinkContent()
	{
		String packageName = getApplicationContext().getPackageName();
		// Packages whose name starts with the store prefix share a store link built from their own
		// package name; others use the link from string resources.
		String shareLink = packageName.startsWith("de.raltatia.whatsinthefoto.amzn.") ? "http://www.amazon.com/gp/mas/dl/android?p=" + packageName : getString(R.string.fbMessengerShareLink);
		Uri imageUrl = Uri.parse(getString(R.string.fbSharePicture, String.valueOf(photo.getId())));
		return createFbSdkShareLinkContent(getString(R.string.fbMessengerShareTitle), createFbMessengerShareText(), shareLink, imageUrl);
	}

	private ShareLinkContent createFbShareLinkContent()
	{
		String packageName = getApplicationContext().getPackageName();
		String shareLink = packageName.startsWith("de.raltatia.whatsinthefoto.amzn.") ? "http://www.amazon.com/gp/mas/dl/android?p=" + packageName : getString(R.string.fbShareLink);
		Uri imageUrl = Uri.parse(getString(R.string.fbSharePicture, String.valueOf(photo.getId())));
		return createFbSdkShareLinkContent(getString(R.string.fbShareTitle), createFbShareText(), shareLink, imageUrl);
	}

	private ShareLinkContent createFbSdkShareLinkContent(String title, String description, String link, Uri imageUrl)
	{
		final ShareLinkContent.Builder contentBuilder = new ShareLinkContent.Builder();
		contentBuilder.setContentTitle(title);
		contentBuilder.setContentDescription(description);
		contentBuilder.setContentUrl(Uri.parse(link));
		contentBuilder.setImageUrl(imageUrl);
		return contentBuilder.build();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding to callbackManager is what delivers the share and message dialog results to
		// the callbacks registered in onCreate.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private String createFbShareText()
	{
		return createFbSdkShareText(R.string.fbShareText);
	}

	private String createFbMessengerShareText()
	{
		return createFbSdkShareText(R.string.fbMessengerShareText);
	}

	/**
	 * Fills the template with the solution length and the keyboard letters joined by spaces, for
	 * example "5" and "A B C ...".
	 */
	private String createFbSdkShareText(int templateStringId)
	{
		return getString(templateStringId, String.valueOf(photo.getSolution().length()), TextUtils.join(" ", kvKeyboard.getKeys()));
	}

	private class ImageLoaderRunnable implements Runnable
	{
		/**
		 * Written on the loader thread before the result is posted, and read inside that posted
		 * runnable on the UI thread.
		 */
		private boolean hasLoadingFailed = false;

		@Override
		public void run()
		{
			final WhatsInTheFoto app = WhatsInTheFoto.getInstance();
			GLog.d("ImageLoaderTask", "loading images");
			final Bitmap[] bitmaps = new Bitmap[4];
			String filesDirName = getFilesDir().getAbsolutePath();
			try
			{
				if (gameStateAdapter.isBonusPuzzle())
				{
					for (int i = 0; i < 4; i++)
					{
						bitmaps[i] = BitmapFactory.decodeFile(filesDirName + "/bonus_" + (i + 1) + ".jpg");
					}
				}
				else if (app.hasDownloadableContent() && app.existsPoolPackage(photo.getPoolId()))
				{
					final ZipFile poolPackage = new ZipFile(filesDirName + "/level" + photo.getPoolId() + ".zip");
					for (int i = 0; i < 4; i++)
					{
						final ZipEntry entry = poolPackage.getEntry("_" + photo.getId() + "_" + (i + 1) + ".jpg");
						if (entry == null)
						{
							poolPackage.close();
							// A missing entry is treated like a broken archive, so the catch below
							// deletes the zip file.
							throw new ZipException();
						}
						final InputStream is = poolPackage.getInputStream(entry);
						bitmaps[i] = BitmapFactory.decodeStream(is);
					}
					poolPackage.close();
				}
				else
				{

					InputStream is;
					for (int i = 0; i < 4; i++)
					{
						is = getAssets().open("_" + photo.getId() + "_" + (i + 1) + ".jpg");
						bitmaps[i] = BitmapFactory.decodeStream(is);
						is.close();
					}
				}
			}
			catch (ZipException e)
			{
				// Deleting the archive makes existsPoolPackage false, which leads the UI step to
				// the download dialog when downloadable content is enabled.
				File corruptZipFile = new File(filesDirName + "/level" + photo.getPoolId() + ".zip");
				if (corruptZipFile.exists())
				{
					corruptZipFile.delete();
				}
				hasLoadingFailed = true;
			}
			catch (IOException e)
			{
				GLog.e(tag, "", e);
				hasLoadingFailed = true;
			}
			imagesReadyHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (!hasLoadingFailed)
					{
						GLog.d("ImageLoaderTask", "setting images");
						for (int i = 0; i < bitmaps.length; i++)
						{
							ivPhotos[i].setImageBitmap(bitmaps[i]);
							ivPhotos[i].setTag(photo.getCopyrights()[i]);
						}
						CPSAdapter.getInstance(Quiz.this).showCanceledCPSAppDialog();
					}
					else if (app.hasDownloadableContent() && !app.existsPoolPackage(photo.getPoolId()))
					{
						// Estimates the pools still to download from the current pool to the last
						// one, for example last pool 12 and current pool 10 give 3 pools and 3 *
						// 25 = 75 images.
						final int approximatingSize = GameState.getLastPoolId() + 1 - photo.getPoolId();
						final int additionalImages = approximatingSize * 25;
						final DownloadProgressDialog dlg = new DownloadProgressDialog();
						dlg.setCancelable(false);
						dlg.setApproximatingSize(approximatingSize);
						dlg.setAdditionalImages(additionalImages);
						dlg.setCurrentPoolId(photo.getPoolId());
						dlg.show(getSupportFragmentManager(), Quiz.class.getSimpleName());
					}
					else
					{
						// Failures with the archive present delete it; with no archive, the
						// current photo id is reset. Main is opened either way.
						if (app.existsPoolPackage(photo.getPoolId()))
						{
							app.deletePoolPackage(photo.getPoolId());
						}
						else
						{
							gameStateAdapter.resetCurrentPhotoId();
						}
						openActivity(Main.class);
					}
				}
			});
		}
	}

	/**
	 * Fires 3 s after an interstitial was asked to show. Still having window focus means no ad
	 * activity took over, so preparation is discarded, the abort is logged and the game moves on;
	 * if the ad is on screen, nothing happens.
	 */
	private final Runnable abortInterstitialViewRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (hasWindowFocus())
			{
				interstitials.discardPrepare();
				FlurryAdapter.logAdInterstitialViewAborted();
				next();
			}
		}
	};

	/**
	 * Starts loading interstitials unless an impression is already being prepared; it is posted at
	 * once by loadInterstitial and again 5 s after each failure.
	 */
	private final Runnable interstitialLoadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (!interstitials.isAdImpressionPreparing())
			{
				interstitials.loadInterstitials(Quiz.this);
			}
		}
	};
}
