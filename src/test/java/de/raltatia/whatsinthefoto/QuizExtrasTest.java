/*
 * Plays the quiz through Splash, Main and Quiz under Robolectric and checks the two jokers and
 * their coin costs, photo zoom, the share buttons chosen from installed apps, the composed share
 * image, and the events sent to Flurry, Facebook app events and Adjust. play starts Main once per
 * test and opens a fresh Quiz from its play button on every call, so a second call shows what the
 * game state kept across activities. The tracker and share dialog classes expose static lists,
 * which reset clears before each test and tracked checks and clears again between steps. Apps are
 * faked in ShadowPackageManager by install.
 */
package de.raltatia.whatsinthefoto;

import static java.util.Arrays.asList;
import static java.util.Collections.frequency;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.*;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.widget.*;
import com.flurry.android.FlurryAgent;
import com.nineoldandroids.animation.ValueAnimator;

import de.raltatia.whatsinthefoto.activity.*;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.widget.*;

import java.io.*;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.zip.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** Jokers, photo zoom, sharing and trackers of the quiz, opened from Main's play button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuizExtrasTest {
	private Main main;
	private Quiz quiz;
	private GameStateAdapter state;

	@Before
	public void reset() throws Exception {
		// FileProvider caches the roots of the first test's files dir.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// Animations left by an earlier test would keep new ones from getting frames.
		ValueAnimator.clearAllAnimations();
		// The game state adapter is taken from the application, so tests can solve puzzles and
		// read coins without going through the quiz screen.
		state = GameStateAdapter.getInstance(RuntimeEnvironment.getApplication());
		FlurryAgent.events.clear();
		FlurryAgent.eventParams.clear();
		Adjust.events.clear();
		AppEventsLogger.events.clear();
		ShareDialog.shown.clear();
		ShareDialog.result = null;
	}

	private static void idle() {
		// Advances the main looper by one second of clock time, running posted work and animation
		// frames due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private Quiz play() throws Exception {
		// main is kept for the whole test; only the first call goes through Splash, whose next
		// activity intent starts Main.
		if (main == null) {
			Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
			main = Robolectric.buildActivity(Main.class, AppStartTest.runUntilNextActivity(splash)).setup().get();
		}
		main.findViewById(R.id.fbtnPlay).performClick();
		quiz = Robolectric.buildActivity(Quiz.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Photos load after the Quiz is set up; the loop waits until the fourth photo has a
		// drawable, for at most 100 rounds of a 20 ms sleep plus one idle second, and returns even
		// if the drawable never appears.
		for (int i = 0; i < 100 && ((ImageView) v(R.id.ivPhoto4)).getDrawable() == null; i++) {
			Thread.sleep(20);
			idle();
		}
		return quiz;
	}

	private View v(int id) {
		return quiz.findViewById(id);
	}

	private String s(int id, Object... args) {
		return quiz.getString(id, args);
	}

	private KeyboardView keys() {
		return (KeyboardView) v(R.id.kvKeyboard);
	}

	private SlotLayout slots() {
		return (SlotLayout) v(R.id.slSlotbar);
	}

	private static String sorted(String s) {
		// Sorting the characters lets letter sets be compared whatever their order on the keys and
		// in the slots.
		char[] c = s.toCharArray();
		Arrays.sort(c);
		return new String(c);
	}

	private String letters() {
		// Visible keys plus letters already placed in slots, sorted; the result stays the same
		// while letters move between keyboard and slots.
		return sorted(keys().getVisibleKeys() + slots().getFilledLetters());
	}

	private void type(String letters) {
		// Each letter clicks the visible key that getVisibleKeyIndex finds for it; the looper is
		// idled once, after the last click.
		for (char c : letters.toCharArray())
			keys().getChildAt(keys().getVisibleKeyIndex(String.valueOf(c))).performClick();
		idle();
	}

	/** Answers OK to the dialog shown last; returns its text. */
	private static String ok() {
		// Takes the newest AlertDialog shown anywhere, so the action under test must have opened
		// its dialog just before.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(dialog).getMessage().toString();
	}

	private String joker(int id) {
		// Each joker asks for confirmation first; answering OK applies it, and the returned dialog
		// text names the cost.
		v(id).performClick();
		return ok();
	}

	private static List<String> tokens() {
		List<String> tokens = new ArrayList<String>();
		for (AdjustEvent e : Adjust.events)
			tokens.add(e.token);
		return tokens;
	}

	/** Checks and clears the trackers. */
	private static void tracked(String flurry, String fb, String adjust) {
		// Flurry only has to contain the event, but the Facebook list must hold exactly fb, and
		// the Adjust list exactly 1t1jm3 followed by adjust.
		assertTrue(FlurryAgent.events.contains(flurry));
		assertEquals(asList(fb), AppEventsLogger.events);
		assertEquals(asList("1t1jm3", adjust), tokens());
		FlurryAgent.events.clear();
		AppEventsLogger.events.clear();
		Adjust.events.clear();
	}

	private static ShadowPackageManager pm() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
	}

	/** Installs an app, handling the intents given. */
	private static void install(String pkg, Intent... intents) {
		// Installs a package with no activities; each intent given then resolves to an activity
		// named and labelled after the package.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		pm().installPackage(info);
		for (Intent intent : intents) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = ri.activityInfo.name = pkg;
			ri.nonLocalizedLabel = pkg;
			pm().addResolveInfoForIntent(intent, ri);
		}
	}

	private List<String> buttons() {
		// The share buttons use their drawable resource ids as view ids, so the entry names read
		// here are drawable names such as btn_share.
		LinearLayout ll = (LinearLayout) v(R.id.llShareButtons);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < ll.getChildCount(); i++)
			names.add(quiz.getResources().getResourceEntryName(ll.getChildAt(i).getId()));
		return names;
	}

	private Intent share(int button) {
		v(button).performClick();
		return shadowOf(quiz).getNextStartedActivity();
	}

	@Test
	public void removeJokerHidesHalfTheWrongLettersThenTheRestTwiceAtMost() throws Exception {
		// Solving the first two puzzles makes APPLE the current word and leaves 408 coins.
		state.markPuzzleAsSolved(1);
		state.markPuzzleAsSolved(2);
		play(); // APPLE, 408 coins
		// The remove joker costs 80: 408 - 80 = 328. It hid some wrong letters, leaving 9 visible
		// keys, 5 of which spell APPLE and 4 of which are wrong.
		assertTrue(joker(R.id.ivJokerRemove).contains("80"));
		String wrong = keys().getVisibleKeys();
		assertEquals(9, wrong.length());
		for (char c : "APPLE".toCharArray())
			wrong = wrong.replaceFirst(String.valueOf(c), "");
		assertEquals(4, wrong.length());
		assertEquals(328, state.getNumberOfCoins());

		String all = keys().getKeys().toString();
		String typed = wrong.substring(0, 1);
		for (char c : wrong.toCharArray()) // one whose key is the only one, so it comes back as that key
			if (all.indexOf(c) == all.lastIndexOf(c)) typed = String.valueOf(c);
		type(typed); // a wrong letter in a slot goes too
		// The second use hides every remaining wrong letter and costs another 80: 328 - 80 = 248.
		// The joker is then disabled, and doJokerDelete charges nothing more.
		joker(R.id.ivJokerRemove);
		assertEquals(sorted("APPLE"), letters());
		assertEquals(248, state.getNumberOfCoins());
		assertFalse(v(R.id.ivJokerRemove).isEnabled());
		String visible = keys().getVisibleKeys();
		quiz.doJokerDelete();
		assertEquals(248, state.getNumberOfCoins());

		// Back leaves the quiz; reopening it must restore the same hidden keys and the disabled
		// joker from saved state.
		quiz.onBackPressed();
		play();
		assertEquals(visible, keys().getVisibleKeys());
		assertFalse(v(R.id.ivJokerRemove).isEnabled());
	}

	@Test
	public void revealJokerLocksARightLetterAndKeepsIt() throws Exception {
		play(); // SUN
		String all = letters();
		type("NU");
		// The reveal costs 60, taking the starting 400 coins to 340, and locks exactly one of the
		// three slots with the letter of SUN at that index.
		assertTrue(joker(R.id.ivJokerReveal).contains("60"));
		assertEquals(340, state.getNumberOfCoins());
		List<Integer> locked = new ArrayList<Integer>(asList(0, 1, 2));
		locked.removeAll(slots().getUnlockedSlotIndices());
		assertEquals(1, locked.size());
		String letter = "SUN".substring(locked.get(0), locked.get(0) + 1);
		assertEquals(letter, ((TextView) slots().getChildAt(locked.get(0))).getText().toString());
		// The letter set is unchanged, so revealing moves letters between keyboard and slots
		// without adding or removing any.
		assertEquals(all, letters());

		quiz.onBackPressed();
		play();
		// After reopening, the locked slot stays locked and is the only filled one: the typed N
		// and U were not kept, but the revealed letter was.
		assertFalse(slots().getUnlockedSlotIndices().contains(locked.get(0)));
		assertEquals(letter, slots().getFilledLetters());
		assertEquals(all, letters());
	}

	@Test
	public void jokersAskForTheShopWithoutEnoughCoins() throws Exception {
		// From the starting 400 coins, removing 321 leaves 79: below the 80 of the remove joker,
		// but enough for one 60-coin reveal.
		state.removeCoins(321);
		play();
		joker(R.id.ivJokerRemove);
		// Without enough coins the joker is followed by a shop prompt; confirming it opens Shop
		// and leaves all 12 keys visible.
		assertEquals(s(R.string.shopInfo), ok());
		assertEquals(12, keys().getVisibleKeys().length());
		assertEquals(Shop.class.getName(), shadowOf(quiz).getNextStartedActivity().getComponent().getClassName());

		joker(R.id.ivJokerReveal);
		// 79 - 60 = 19, and a second reveal is refused in the same way, leaving the coins and the
		// 11 visible keys of one revealed letter.
		assertEquals(19, state.getNumberOfCoins());
		joker(R.id.ivJokerReveal);
		assertEquals(s(R.string.shopInfo), ok());
		assertEquals(19, state.getNumberOfCoins());
		assertEquals(11, keys().getVisibleKeys().length());
	}

	@Test
	public void tappingAPhotoZoomsItWithItsCopyright() throws Exception {
		play();
		ImageView zoomed = (ImageView) v(R.id.ivZoom);
		// The zoom view must share the tapped photo's Drawable object; on close it keeps its space
		// as INVISIBLE rather than GONE and drops the drawable.
		v(R.id.ivPhoto2).performClick();
		idle();
		assertEquals(View.VISIBLE, v(R.id.flWrapperZoom).getVisibility());
		assertSame(((ImageView) v(R.id.ivPhoto2)).getDrawable(), zoomed.getDrawable());
		assertEquals("Photo 1-2: placeholder", ((TextView) v(R.id.tvCopyright)).getText().toString());
		v(R.id.flWrapperZoom).performClick();
		idle();
		assertEquals(View.INVISIBLE, v(R.id.flWrapperZoom).getVisibility());
		assertNull(zoomed.getDrawable());
	}

	@Test
	public void facebookShareSendsTheLinkAndCountsAnAnsweredShare() throws Exception {
		play();
		// ShareDialog.result is still null from reset, so this first attempt records only the try
		// events and no DidFacebookShare.
		v(R.drawable.btn_facebook_new).performClick();
		ShareDialog fb = ShareDialog.shown.get(0);
		assertEquals(s(R.string.fbShareText, "3", TextUtils.join(" ", keys().getKeys())), fb.content.contentDescription);
		assertEquals(Uri.parse(s(R.string.fbShareLink)), fb.content.contentUrl);
		assertFalse(FlurryAgent.events.contains("DidFacebookShare"));
		tracked("TryFacebookShare", "TryFbShare", "fy78h8");

		// A result with a post id counts as a share, and one without counts only once the Facebook
		// app package is installed, so 2 of the 3 attempts below are counted.
		ShareDialog.result = new Sharer.Result("post1");
		v(R.drawable.btn_facebook_new).performClick();
		ShareDialog.result = new Sharer.Result(null); // counted only with the Facebook app
		v(R.drawable.btn_facebook_new).performClick();
		install("com.facebook.katana");
		v(R.drawable.btn_facebook_new).performClick();
		assertEquals(2, frequency(FlurryAgent.events, "DidFacebookShare"));
		assertEquals(2, frequency(tokens(), "kme9le"));
		assertEquals(2, frequency(AppEventsLogger.events, "DidFbShare"));
	}

	@Test
	public void shareButtonsFollowTheInstalledApps() throws Exception {
		play();
		// With no other app installed, only the Facebook and generic share buttons appear.
		assertEquals(asList("btn_facebook_new", "btn_share"), buttons());
		install("com.whatsapp");
		install("com.facebook.orca");
		// sms is installed as a handler of an ACTION_SENDTO intent with an mmsto: Uri.
		install("sms", new Intent(Intent.ACTION_SENDTO, Uri.parse("mmsto:")));
		pm().setApplicationIcon("sms", new ColorDrawable(Color.RED)); // not a bitmap, as an adaptive icon
		play();
		// With the messaging packages installed, the third slot goes to the fbmessenger button
		// ahead of sms, and the generic share button is no longer shown.
		assertEquals(asList("btn_facebook_new", "btn_whatsapp", "btn_fbmessenger"), buttons());
		v(R.drawable.btn_fbmessenger).performClick();
		ShareDialog messenger = ShareDialog.shown.get(0);
		assertTrue(messenger instanceof MessageDialog);
		// The fbmessenger button opens a MessageDialog carrying its own link instead of starting
		// an intent.
		assertEquals(Uri.parse(s(R.string.fbMessengerShareLink)), messenger.content.contentUrl);
		tracked("TryFbMessengerShare", "TryFBMessengerShare", "imwwyp");

		// Once com.facebook.orca is removed, sms takes the third slot; its intent targets the sms
		// package, and its body ends with the message link.
		pm().deletePackage("com.facebook.orca");
		play();
		assertEquals(asList("btn_facebook_new", "btn_whatsapp", "btn_sms"), buttons());
		Intent send = share(R.drawable.btn_sms);
		assertEquals("sms", send.getPackage());
		assertTrue(send.getStringExtra("sms_body").endsWith(s(R.string.androidMessageLink)));
		tracked("TryMmsShare", "TryMessageShare", "gyrui8");
	}

	@Test
	public void imageSharesSendTheComposedPuzzleThroughTheFileProvider() throws Exception {
		install("com.whatsapp");
		play();
		// a photo package whose photos end in a blue band: each photo is shared at its whole height
		int[] pixels = new int[160000];
		Arrays.fill(pixels, Color.RED);
		Arrays.fill(pixels, 132000, 160000, Color.BLUE);
		Bitmap photo = Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888);
		// Writes level1.zip into the files dir with entries _1_1.jpg to _1_4.jpg, each holding the
		// same JPEG.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(quiz.getFilesDir(), "level1.zip")));
		for (int i = 1; i < 5; i++) {
			zip.putNextEntry(new ZipEntry("_1_" + i + ".jpg"));
			photo.compress(Bitmap.CompressFormat.JPEG, 90, zip);
		}
		zip.close();
		Intent send = share(R.drawable.btn_whatsapp);
		assertEquals("com.whatsapp", send.getPackage());
		assertEquals(s(R.string.whatsappShareText) + " " + s(R.string.whatsAppShareLink), send.getStringExtra(Intent.EXTRA_TEXT));
		// The image goes out as a content Uri from the app's FileProvider, and its last path
		// segment names the single file written to whatsapp_share.
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("de.raltatia.whatsinthefoto.brazil.fileprovider", uri.getAuthority());
		File[] files = new File(quiz.getFilesDir(), "whatsapp_share").listFiles();
		assertEquals(1, files.length);
		assertEquals(files[0].getName(), uri.getLastPathSegment());
		FileInputStream in = new FileInputStream(files[0]);
		Bitmap image = BitmapFactory.decodeStream(in);
		in.close();
		Bitmap bg = BitmapFactory.decodeResource(quiz.getResources(), R.drawable.whatsapp_share_bg);
		long diff = 0; // the photos cover the middle of the background
		// Sampling every 8th pixel over 60 columns and 48 rows gives 2880 samples, so a diff above
		// 50000 means an average red difference of more than about 17 from the plain background.
		for (int x = 60; x < 540; x += 8)
			for (int y = 90; y < 470; y += 8)
				diff += Math.abs(Color.red(image.getPixel(x, y)) - Color.red(bg.getPixel(x, y)));
		assertTrue(diff > 50000);
		// The point (175, 317) must lie in the blue band of a composed photo.
		assertTrue(Color.blue(image.getPixel(175, 317)) > 200);
		tracked("TryWhatsAppShare", "TryWhatsAppShare", "dh0cyo");

		Intent any = new Intent(Intent.ACTION_SEND).setType("image/jpg");
		install("mail", any);
		install("com.facebook.katana", any);
		install("chat", any);
		// Apps that only handle image/jpg sends get no buttons of their own; the generic share
		// button returns as the third.
		assertEquals(asList("btn_facebook_new", "btn_whatsapp", "btn_share"), buttons());
		Intent chooser = share(R.drawable.btn_share);
		// The chooser's main intent targets the first handler, mail, and the Facebook app is left
		// out of the initial intents, so only chat remains.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mail", mail.getComponent().getPackageName());
		Intent[] more = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, more.length);
		assertEquals("chat", more[0].getComponent().getPackageName());
		// The share directory still holds a single image, and the mail intent streams that same
		// file.
		files = new File(quiz.getFilesDir(), "whatsapp_share").listFiles();
		assertEquals(1, files.length);
		assertEquals(files[0].getName(), ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
		tracked("TryCustomShare", "TryActivityShare", "r7il6g");
	}

	@Test
	public void solvedLevelsAreTracked() throws Exception {
		play();
		// TryLevel carries the level number as its Level parameter, found at the same index in
		// eventParams.
		assertEquals("1", FlurryAgent.eventParams.get(FlurryAgent.events.indexOf("TryLevel")).get("Level"));
		type("SUN");
		// Typing SUN solves level 1 and sends token uet5e5 once.
		assertEquals(asList("uet5e5"), tokens());
		assertEquals("FB-CustomShare", FlurryAgent.eventParams.get(FlurryAgent.events.indexOf("ShareConfig")).get("config"));
		// Solving from level 2 until the level passes 200 sends 199 more, so 200 in total; each of
		// the five other tokens must appear exactly once along the way.
		while (state.getLevel() <= 200)
			state.markPuzzleAsSolved(0);
		assertEquals(200, frequency(tokens(), "uet5e5"));
		for (String token : new String[] { "9h9skx", "ira8oe", "h8s6c4", "62ah60", "a99zti" })
			assertEquals(token, 1, frequency(tokens(), token));
	}
}
