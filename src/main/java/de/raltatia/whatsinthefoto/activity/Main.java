/*
 * Drives the home screen. onCreate wires the coin display in the action bar to game state changes
 * and sets up the ads opt-out box, the CPS bar, the app of the day, and the inventory and banner
 * components tied to the lifecycle. Each onResume refreshes state: coins, level text, the preview
 * image when the level changed, the bonus section, premium-dependent widgets, notification alarms,
 * any pending success dialog and the daily bonus check. The daily bonus either downloads the
 * active day's puzzle and its images on a worker thread or runs a one-second countdown, and both
 * post UI changes through a Handler. The static showSuccessDialog flag and the skipAotd field
 * carry state between calls.
 */
package de.raltatia.whatsinthefoto.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.seltarex.billingv3.UpdateInventoryComponent;
import com.seltarex.cps.CpsAppOfTheDay;
import com.seltarex.cps.CpsBarView;
import com.seltarex.cps.CpsController;
import com.seltarex.logging.GLog;
import com.seltarex.widget.FontButton;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.raltatia.whatsinthefoto.R;
import de.raltatia.whatsinthefoto.WhatsInTheFoto;
import de.raltatia.whatsinthefoto.activity.core.WhatsInTheFotoActivity;
import de.raltatia.whatsinthefoto.adapter.BonusPuzzleCountdown;
import de.raltatia.whatsinthefoto.adapter.BonusPuzzleReceiver;
import de.raltatia.whatsinthefoto.adapter.EventGiftReceiver;
import de.raltatia.whatsinthefoto.adapter.Features;
import de.raltatia.whatsinthefoto.adapter.FlurryAdapter;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.adapter.LetterReceiver;
import de.raltatia.whatsinthefoto.adapter.SoundAdapter;
import de.raltatia.whatsinthefoto.ads.Interstitials;
import de.raltatia.whatsinthefoto.billing.BillingContext;
import de.raltatia.whatsinthefoto.billing.Product;
import de.raltatia.whatsinthefoto.cps.CPSAdapter;
import de.raltatia.whatsinthefoto.dialog.FinalSuccessDialog;
import de.raltatia.whatsinthefoto.entity.Puzzle;
import de.raltatia.whatsinthefoto.util.ImagePreview;
import de.raltatia.whatsinthefoto.widget.ActionBar;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends WhatsInTheFotoActivity {

	/**
	 * 86,400,000 ms; steps the bonus date back one day and is the unit of the alarm repeat
	 * interval.
	 */
	public static final int ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;
	public static final int ONE_HOUR_IN_MILLISECONDS = 60 * 60 * 1000;

	/**
	 * Static, so a request made through setSuccessDialog outlives this instance; the next onResume
	 * shows the dialog and clears the flag.
	 */
	private static boolean showSuccessDialog = false;

	protected final String tag = getClass().getSimpleName();
	
	/**
	 * Kept so refreshImagePreview and onDestroy can recycle the bitmap behind flWrapper.
	 */
	private Bitmap previewBitmap;
	
	/**
	 * Level at the last preview refresh; onResume compares it with the game state to detect
	 * progress made in the quiz.
	 */
	private int level;
	private ActionBar actionBar;
	/**
	 * Created on the UI thread in checkDailyBonus; the download thread and timer ticks post their
	 * view updates through it.
	 */
	private Handler bonusAvailableHandler;
	private Timer bonusCountDownTimer;
	/**
	 * Last started bonus download, checked so a new download only starts once the previous one has
	 * finished.
	 */
	private Thread runningBonusThread;
	private GameStateAdapter gameStateAdapter;
	private CheckBox cbAds;
	private CpsBarView viewCpsBar;
	private UpdateInventoryComponent<Product> inventoryComponent;
	private CpsAppOfTheDay appOfTheDay;

	@Override
	@SuppressLint("DefaultLocale")
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final WhatsInTheFoto app = WhatsInTheFoto.getInstance();
		// onResume repeats this check, so CPS is initialised on either path.
		if (!CpsController.isInitialized()) {
			app.initCps();
		}
		
		setContentView(R.layout.activity_main);
		
		// Done before the game state is read; the preview does not depend on the fields set below.
		refreshImagePreview();
		
		if (Features.getInstance().isCpsEnabled()) {
			appOfTheDay = new CpsAppOfTheDay(this);
		}
		
		// instantiate gamestateadapter
		gameStateAdapter = GameStateAdapter.getInstance(this);
		level = gameStateAdapter.getLevel();
		
		// set up actionbar
		actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle(getTitle().toString());
		// Only taps on the coin counter are handled, with a click sound before the shop opens.
		actionBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (v.getId() == R.id.tvCoins) {
					SoundAdapter.getInstance(Main.this).click();
					goToShop();
				}
			}
		});
		actionBar.addSettingsButton();
		gameStateAdapter.setGameStateListener(new GameStateAdapter.GameStateListener() {
			@Override
			public void onNumberOfCoinsChanged(final int numberOfCoins) {
				// The listener may be called from any thread, so the coin update is moved to the
				// UI thread and skipped if the action bar is not set.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (actionBar != null) actionBar.setCoins(numberOfCoins);	
					}
				});
			}
		});
		
		// start game button
		final FontButton fbtnPlay = (FontButton) findViewById(R.id.fbtnPlay);
		fbtnPlay.setText(fbtnPlay.getText().toString().toUpperCase());

		// opt out of ads button
		cbAds = (CheckBox) findViewById(R.id.cbAds);
		
		viewCpsBar = (CpsBarView) findViewById(R.id.cpsBar);
		if (Features.getInstance().isCpsEnabled()) {
			viewCpsBar.load();
		} else {
			viewCpsBar.setVisibility(View.GONE);	
		}
		
		BillingContext billingContext = new BillingContext(this);
		
		//Inventory update
		inventoryComponent = new UpdateInventoryComponent<Product>(this, billingContext);
		// Binding lets the component follow this activity's lifecycle; onResume also asks it for
		// an inventory update.
		bindComponentToLifecycle(inventoryComponent);
		
		//Banner ad
		bindComponentToLifecycle(app.createBanner((ViewStub) findViewById(R.id.adview)));
	}

	/**
	 * Assigns the new bitmap to the view before recycling the old one, so the view never draws a
	 * recycled bitmap. If creation returns null the old bitmap and background stay.
	 */
	private void refreshImagePreview() {
		Bitmap oldPreviewBitmap = previewBitmap;
		previewBitmap = ImagePreview.createPreviewBitmap();
		if (previewBitmap != null) {
			findViewById(R.id.flWrapper).setBackgroundDrawable(new BitmapDrawable(getResources(), previewBitmap));
			if (oldPreviewBitmap != null) {
				oldPreviewBitmap.recycle();
			}
		} else {
			previewBitmap = oldPreviewBitmap;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		FlurryAdapter.logScreenHome();
		
		// resume gamestate
		gameStateAdapter.resumeState();
		// Read after resumeState so the counter shows the resumed value.
		actionBar.setCoins(gameStateAdapter.getNumberOfCoins());
		
		// Rebuilds the preview only when the level changed since the last refresh, then records
		// the new level.
		if (level != gameStateAdapter.getLevel()) {
			refreshImagePreview();
			level = gameStateAdapter.getLevel();
		}
		
		WhatsInTheFoto app = WhatsInTheFoto.getInstance();
		if (!CpsController.isInitialized()) {
			app.initCps();
		}

		// daily challenge
		if (gameStateAdapter.getBonusPuzzle() != null) {
			final Button btnPlayBonus = (Button) findViewById(R.id.btnPlayBonus);
			btnPlayBonus.setText(btnPlayBonus.getText().toString().toUpperCase());
			btnPlayBonus.setOnClickListener(new OnClickStartBonusListener());
			findViewById(R.id.rlBonus).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rlBonus).setVisibility(View.INVISIBLE);
		}

		updateUI();
		
		// Inventory update failures are ignored and the rest of the resume goes on.
		try {
			inventoryComponent.updateInventory();
		} catch (Exception e) {
		}
		
		// Premium users get no opt-out box; others see it checked, and clicking it opens the
		// Premium screen through onClick.
		if (getApplicationContext().isPremium()) {
			// hide opt out button if user is premium
			cbAds.setEnabled(false);
			cbAds.setChecked(false);
			cbAds.setVisibility(View.GONE);
		} 
		else {
			// initialize opt out of ads checkbox
			cbAds.setChecked(true);
			cbAds.setOnClickListener(this);
		}

		// Not requested during the resume that shows the success dialog, nor for premium users.
		if (!showSuccessDialog && !getApplicationContext().isPremium()) {
			requestCpsAppOfTheDay();
		}
		
		initAlarm();

		if (showSuccessDialog) {
			final FinalSuccessDialog fsd = FinalSuccessDialog.newInstance();
			fsd.show(getSupportFragmentManager(), fsd.getClass().getSimpleName());
			// Cleared after showing, so the dialog appears once per request.
			showSuccessDialog = false;
		}

		requestSponsorPayCoins();
		
		checkDailyBonus();
	}

	@Override
	protected void onDestroy() {
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
		
		super.onDestroy();
	}
	
	private boolean isReadyForCpsAotd() {
		// Strictly greater: at exactly the minimum ad level the app of the day is not offered.
		return gameStateAdapter.getLevel() > Interstitials.getMinLevelForAds();
	}
	
	/**
	 * Set by any click handled in onClick; an app of the day that finishes loading later is then
	 * not shown over the screen the user moved to.
	 */
	private boolean skipAotd = false;
	
	/**
	 * Needs CPS enabled, a level past the ad minimum and a connection. A cached app is shown now
	 * and the cache is refilled; otherwise the app is loaded and shown on success unless a click
	 * has happened meanwhile.
	 */
	private void requestCpsAppOfTheDay() {
		if (Features.getInstance().isCpsEnabled() && isReadyForCpsAotd() && getApplicationContext().isOnline()) {
			CPSAdapter.getInstance(this).requestAndShowCPSAppDialog(getApplicationContext().isPremium());

			if (Features.getInstance().isCpsEnabled()) {
				skipAotd = false;
				if (!appOfTheDay.showIfCached()) {
					appOfTheDay.loadIntoCache(new CpsAppOfTheDay.Listener() {
						@Override
						public void onFail() {
						}
						@Override
						public void onSuccess() {
							if (!skipAotd) appOfTheDay.showIfCached();
						}
					});
				} else {
					appOfTheDay.loadIntoCache();
				}
			}
		}
	}
	
	/**
	 * Chooses the active bonus day, then either downloads that day's bonus or starts a countdown
	 * to the next one. The 18:00 cutoff matches the unlock time used by the countdown.
	 */
	private void checkDailyBonus() {
		final Button btnPlayBonus = (Button) findViewById(R.id.btnPlayBonus);

		// are we before 18 o'clock?
		final String activeDay;

		// At 10:00 the active day is yesterday's date; at 18:00 or later it is today's date.
		if (GregorianCalendar.getInstance().get(Calendar.HOUR_OF_DAY) < 18) {
			// before 6pm -> get Bonus from yesterday
			activeDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
					.format(new Date(GregorianCalendar.getInstance().getTimeInMillis() - ONE_DAY_IN_MILLISECONDS));
		} else {
			activeDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		}

		if (getApplicationContext().isDailyChallengeAvailable()) {

			bonusAvailableHandler = new Handler();

			final Puzzle bonusPuzzle = gameStateAdapter.getBonusPuzzle();

			// A download is needed only when online, the stored bonus is missing or belongs to
			// another day, and the active day's bonus is not already solved.
			if (getApplicationContext().isOnline()
					&& (bonusPuzzle == null || !bonusPuzzle.getDate().equals(activeDay))
					&& !gameStateAdapter.isBonusFromDateSolved(activeDay)) {
				// Bonus downloads start at level 10; the countdown branch uses the same threshold
				// written as > 9.
				if (gameStateAdapter.getLevel() >= 10) {
					// Stops a running countdown so it cannot rerun this method while the download
					// is in progress.
					if (bonusCountDownTimer != null) {
						bonusCountDownTimer.cancel();
						bonusCountDownTimer.purge();
					}

					gameStateAdapter.resetBonus();

					// Read on the UI thread and captured as finals for the worker thread.
					final String language = getString(R.string.language);
					final String filesDir = getFilesDir().getAbsolutePath();
					final String dayToFind = activeDay;

					final Thread bonusThread = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// The base address can be overridden through a system property;
								// one JSON list per language.
								final URL url = new URL(System.getProperty("whatsinthefoto.server", "https://bonus.quizapp.example") + "/bonuschallenges/bonusChallenges-"
										+ language + ".json");
								final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
								httpURLConnection.setRequestMethod("GET");
								httpURLConnection.connect();

								if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
									final InputStream bonusStream = httpURLConnection.getInputStream();
									final InputStreamReader bonusReader = new InputStreamReader(bonusStream, "UTF-8");

									final Gson gson = new Gson();
									final Puzzle[] photos;
									// try-with-resources closes the reader and the response stream
									// under it once Gson has parsed the array.
									try (JsonReader bonusJsonReader = new JsonReader(bonusReader)) {
										photos = gson.fromJson(bonusJsonReader, Puzzle[].class);
									}

									// find the bonus challenge for the active day and download its images
									for (Puzzle photo : photos) {
										// Only the first entry dated with the active day is used.
										if (photo.getDate().equals(dayToFind)) {

											photo.mergeCopyrights();

											// Loops i = 1..4, fetching four images and writing
											// them to bonus_1.jpg through bonus_4.jpg in the files
											// directory, over any earlier files.
											for (int i = 1; i < 5; i++) {
												final URL imageUrl = new URL(System.getProperty("whatsinthefoto.images", "https://images.quizapp.example") + "/" + language
														+ "/_" + photo.getId() + "_" + i + ".jpg");
												final HttpURLConnection imageConnection = (HttpURLConnection) imageUrl
														.openConnection();
												imageConnection.setRequestMethod("GET");
												imageConnection.connect();

												if (imageConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
													final String filename = filesDir + "/bonus_" + i + ".jpg";
													try (BufferedOutputStream bonusImageOutputStream = new BufferedOutputStream(
															new FileOutputStream(filename));
															InputStream bonusImageStream = imageConnection
																	.getInputStream()) {

														final byte buffer[] = new byte[1024];
														int length = 0;
														// Copies in 1 KB chunks until read returns -1 at end
														// of stream.
														while ((length = bonusImageStream.read(buffer)) >= 0) {
															bonusImageOutputStream.write(buffer, 0, length);
														}
													}
												} else {
													// A failed image ends the thread before
													// setBonusPuzzle, so the puzzle is not stored and
													// the button stays as it was.
													return;
												}
											}

											// Stored only after all four images were written; the
											// button is then enabled on the UI thread.
											gameStateAdapter.setBonusPuzzle(photo);
											bonusAvailableHandler.post(new Runnable() {
												@Override
												public void run() {
													btnPlayBonus.setText(getString(R.string.btnPlay).toUpperCase());
													btnPlayBonus.setOnClickListener(new OnClickStartBonusListener());
													// Resets the alpha of 0 that the countdown sets.
													btnPlayBonus.getBackground().setAlpha(255);
													btnPlayBonus.setEnabled(true);

													findViewById(R.id.rlBonus).setVisibility(View.VISIBLE);
												}
											});

											return;
										}
									}
								}
							} catch (final Exception e) {
							}
						}
					});

					// One download at a time, so two threads never write the same image files.
					if (runningBonusThread == null || !runningBonusThread.isAlive()) {
						runningBonusThread = bonusThread;
						bonusThread.start();
					}
				}
			} else {
				// Countdown branch: online, level 10 or higher, and either no stored bonus or the
				// active day's bonus already solved.
				if (getApplicationContext().isOnline() && (bonusPuzzle == null || gameStateAdapter.isBonusFromDateSolved(activeDay))
						&& gameStateAdapter.getLevel() > 9) {
					BonusPuzzleCountdown.getNextBonusDate(getString(R.string.language), new BonusPuzzleCountdown.BonusPuzzleDateConsumer() {
						@Override
						public void consume(final String bonusPuzzleDate) {
							// A null date from the lookup leaves the section as it is and starts
							// no timer.
							if (bonusPuzzleDate != null) {
								bonusAvailableHandler.post(new Runnable() {
									@Override
									public void run() {
										findViewById(R.id.rlBonus).setVisibility(View.VISIBLE);
									}
								});

								// Ticks at once and then every 1000 ms; each tick posts its work
								// to the UI thread.
								bonusCountDownTimer = new Timer();
								bonusCountDownTimer.scheduleAtFixedRate(new TimerTask() {
									@Override
									public void run() {
										
										bonusAvailableHandler.post(new Runnable() {
											@Override
											public void run() {
												SimpleDateFormat sdf;

												btnPlayBonus.setEnabled(false);
												btnPlayBonus.getBackground().setAlpha(0);

												sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

												try {
													// The bonus unlocks at 18:00 local time on the
													// returned date.
													Date bonusAvailableDate = sdf.parse(bonusPuzzleDate + " 18:00");
													Date now = new Date();

													long secondsToWait = ((bonusAvailableDate.getTime() - now
															.getTime()) / 1000);

													// When the unlock time is reached, the section is
													// hidden, the timer stops and checkDailyBonus runs
													// again, now normally taking the download path for
													// the new active day.
													if (secondsToWait < 1) {
														findViewById(R.id.rlBonus).setVisibility(View.INVISIBLE);

														bonusCountDownTimer.cancel();
														bonusCountDownTimer.purge();

														checkDailyBonus();
													} else {
														// Formats seconds as hours:minutes:seconds; 3725 s
														// gives 3725/3600 = 1, 3725/60 % 60 = 2, 3725 % 60 =
														// 5, so "01:02:05".
														btnPlayBonus.setText(String.format("%02d",
																(secondsToWait / 3600))
																+ ":"
																+ String.format("%02d", (secondsToWait / 60 % 60))
																+ ":"
																+ String.format("%02d", (secondsToWait % 60)));
													}
												} catch (ParseException e) {
													// An unparseable date hides the section and stops
													// the countdown.
													findViewById(R.id.rlBonus).setVisibility(View.INVISIBLE);

													bonusCountDownTimer.cancel();
													bonusCountDownTimer.purge();
												}
											}
										});
									}
								}, 0, 1000);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Cancels the hint and bonus alarms registered with FLAG_ONE_SHOT and request code 0;
	 * initAlarm calls it before checking which alarms to schedule.
	 */
	private void cancelDeprecatedAlarms(AlarmManager alarm) {
		Intent alarmIntent = new Intent(this, LetterReceiver.class);
		PendingIntent pendingAlarm = PendingIntent.getBroadcast(this, 0, alarmIntent,
				PendingIntent.FLAG_ONE_SHOT);
		alarm.cancel(pendingAlarm);
		
		alarmIntent = new Intent(this, BonusPuzzleReceiver.class);
		pendingAlarm = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
		alarm.cancel(pendingAlarm);
	}
	
	private void initAlarm() {
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		cancelDeprecatedAlarms(alarm);
		GameStateAdapter gsa = GameStateAdapter.getInstance(this);
		Calendar currentCal = GregorianCalendar.getInstance();
		
		int notificationIntervalInDays = gsa.getNotificationIntervalInDays();

		// notification time
		long alarmTime = new GregorianCalendar(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH),
				currentCal.get(Calendar.DATE), 18, 0).getTimeInMillis();
		
		// Interval 1 before 18:00 gives today 18:00; at 19:00 it gives tomorrow 18:00; interval 3
		// always gives 18:00 three days on.
		if (notificationIntervalInDays > 1 || currentCal.get(Calendar.HOUR_OF_DAY) >= 18) {
			alarmTime = alarmTime + notificationIntervalInDays * ONE_DAY_IN_MILLISECONDS;
		}

		// set or cancel alarm for hint notifications
		Intent alarmIntent = new Intent(this, LetterReceiver.class);
		// FLAG_NO_CREATE returns an existing PendingIntent or null, so this only tests whether the
		// hint alarm is already registered.
		PendingIntent pendingAlarm = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
		if (!getApplicationContext().isHintNotificationEnabled()) {
			if (pendingAlarm != null) {
				alarm.cancel(pendingAlarm);
				// Cancelled too, so the FLAG_NO_CREATE lookup schedules it again once switched on.
				pendingAlarm.cancel();
			}
		} else if (pendingAlarm == null) {
			// Schedules only when none exists, so later resumes do not move an alarm that is
			// already set.
			pendingAlarm = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
			setAlarm(alarm, pendingAlarm, alarmTime, notificationIntervalInDays);
		}
		
		// set or cancel alarm for bonus notifications
		alarmIntent = new Intent(this, BonusPuzzleReceiver.class);
		pendingAlarm = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
		if (!getApplicationContext().isBonusNotificationEnabled()) {
			if (pendingAlarm != null) {
				alarm.cancel(pendingAlarm);
				pendingAlarm.cancel();
			}
		} else if (pendingAlarm == null) {
			pendingAlarm = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
			setAlarm(alarm, pendingAlarm, alarmTime, notificationIntervalInDays);
		}
		
		// set alarm for user gift
		alarmIntent = new Intent(this, EventGiftReceiver.class);
		// The gift alarm has no setting; it is scheduled whenever none is registered.
		pendingAlarm = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
		if (pendingAlarm == null) {
			pendingAlarm = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
			setAlarm(alarm, pendingAlarm, alarmTime, notificationIntervalInDays);
		}
	}
	
	private void setAlarm(final AlarmManager alarm, final PendingIntent pendingAlarm, final long alarmTime,
			final int notificationIntervalInDays) {
		alarm.cancel(pendingAlarm);
		GLog.d("setAlarm", "Tage: " + notificationIntervalInDays);
		// Adds a random 0 to under 3 hours, so the first alarm fires between 18:00 and 21:00; it
		// then repeats every interval of days.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime + (new Random()).nextInt(3 * ONE_HOUR_IN_MILLISECONDS),
				ONE_DAY_IN_MILLISECONDS * notificationIntervalInDays, pendingAlarm);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stops the countdown while the screen is hidden; checkDailyBonus on the next resume may
		// start a new one.
		if (bonusCountDownTimer != null) {
			bonusCountDownTimer.cancel();
			bonusCountDownTimer.purge();
		}
	}

	/**
	 * Writes the current level into tvLevel.
	 */
	private void updateUI() {
		((TextView) findViewById(R.id.tvLevel)).setText(String.valueOf(gameStateAdapter.getLevel()));
	}

	@Override
	public void onClick(final View v) {
		super.onClick(v);
		
		// Set before the id checks, so any click routed here cancels a pending app of the day
		// display.
		skipAotd = true;

		if (v.getId() == R.id.fbtnPlay) {
			// start game button
			gameStateAdapter.useBonusPuzzle(false);

			// With nothing left to solve, the final success dialog is shown instead of the quiz.
			if (gameStateAdapter.hasUnsolvedPhotos()) {
				openActivity(Quiz.class);
			} else {
				final FinalSuccessDialog fsd = FinalSuccessDialog.newInstance();
				fsd.show(getSupportFragmentManager(), fsd.getClass().getSimpleName());
			}
		} else if (v.getId() == R.id.cbAds) {
			// ads were opted out
			openActivity(Premium.class);
		}
	}
	
	/**
	 * Sets the static flag, so the next onResume of Main shows the success dialog.
	 */
	public static void setSuccessDialog() {
		showSuccessDialog = true;
	}

	/**
	 * Starts the quiz in bonus mode; used both by the stored-bonus setup in onResume and after a
	 * finished download.
	 */
	private class OnClickStartBonusListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			SoundAdapter.getInstance(Main.this).click();
			gameStateAdapter.useBonusPuzzle(true);
			openActivity(Quiz.class);
		}
	}
}
