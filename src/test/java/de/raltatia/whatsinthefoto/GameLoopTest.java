/*
 * Plays the core loop through real clicks on the puzzles shipped with the app: Splash opens Main,
 * Play opens Quiz, and typed letters fill the slot bar until a solve advances the level. play must
 * run before type, because it stores the new Quiz's keyboard and slot bar in kv and sl, which type
 * and the assertions use. restart drops the GameStateAdapter singleton to act as a new process,
 * while saved reads the stored state separately, so tests can edit the saved state and have the
 * app reload it. Level 1's solution is SUN, and the shipped set ends at level 12.
 */
package de.raltatia.whatsinthefoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.raltatia.whatsinthefoto.activity.Main;
import de.raltatia.whatsinthefoto.activity.Quiz;
import de.raltatia.whatsinthefoto.activity.Splash;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.adapter.GameStateStorage;
import de.raltatia.whatsinthefoto.adapter.SoundAdapter;
import de.raltatia.whatsinthefoto.entity.GameState;
import de.raltatia.whatsinthefoto.entity.Puzzle;
import de.raltatia.whatsinthefoto.widget.KeyboardView;
import de.raltatia.whatsinthefoto.widget.SlotLayout;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The core loop Splash, Main, Quiz on the shipped puzzles. */
@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {

	private Application app;
	private KeyboardView kv;
	private SlotLayout sl;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Resets the static sound singleton and Main's showSuccessDialog flag, so each test starts
		// without a sound pool or a pending success dialog left from an earlier test.
		ReflectionHelpers.setStaticField(SoundAdapter.class, "instance", null);
		ReflectionHelpers.setStaticField(Main.class, "showSuccessDialog", false);
	}

	private static void idle() throws InterruptedException {
		// Ten rounds of idling with 30 ms sleeps let background work post to the main looper and
		// get handled.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
	}

	/** A new process: the next getInstance reads the saved state again. */
	private static void restart() throws Exception {
		ReflectionHelpers.setStaticField(GameStateAdapter.class, "instance", null);
	}

	private GameStateAdapter gsa() {
		return GameStateAdapter.getInstance(app);
	}

	private GameState saved() {
		return GameState.deserialize(app, new GameStateStorage(app));
	}

	private ActivityController<Main> startMain() throws Exception {
		Intent next = AppStartTest.runUntilNextActivity(Robolectric.buildActivity(Splash.class).setup().get());
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(Main.class, next).setup();
	}

	private Quiz play(Main main) throws Exception {
		main.findViewById(R.id.fbtnPlay).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Quiz.class.getName(), next.getComponent().getClassName());
		Quiz quiz = Robolectric.buildActivity(Quiz.class, next).setup().get();
		idle();
		kv = (KeyboardView) quiz.findViewById(R.id.kvKeyboard);
		sl = (SlotLayout) quiz.findViewById(R.id.slSlotbar);
		return quiz;
	}

	private void type(String letters) {
		for (char c : letters.toCharArray()) {
			kv.getChildAt(kv.getVisibleKeyIndex(String.valueOf(c))).performClick();
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog(FragmentActivity a, String tag) {
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		// Returns null when no fragment has the tag, which tests use to check that a dialog is not
		// shown.
		return f == null ? null : (AlertDialog) f.getDialog();
	}

	@Test
	public void splashLoadsPuzzlesAndSoundsThenOpensMain() throws Exception {
		// Starting from pool 0 shows that Splash sets the last pool id to 1 while loading puzzles.
		GameState.setLastPoolId(0);
		startMain();
		assertEquals(1, GameState.getLastPoolId());
		assertNotNull(ReflectionHelpers.getStaticField(SoundAdapter.class, "instance"));
		assertEquals("SUN", gsa().getPhoto().getSolution());
	}

	@Test
	public void mainShowsLevelCoinsPreviewAndPlayOpensQuiz() throws Exception {
		Main main = startMain().get();
		assertEquals("1", text(main, R.id.tvLevel));
		assertEquals(String.valueOf(GameState.START_COINS), text(main, R.id.tvCoins));
		assertTrue(main.findViewById(R.id.flWrapper).getBackground() instanceof BitmapDrawable);
		play(main);
	}

	@Test
	public void quizFillsClearsAndSolvesToTheNextPuzzle() throws Exception {
		Quiz quiz = play(startMain().get());
		int[] photos = { R.id.ivPhoto1, R.id.ivPhoto2, R.id.ivPhoto3, R.id.ivPhoto4 };
		for (int i = 0; i < 4; i++) {
			ImageView iv = (ImageView) quiz.findViewById(photos[i]);
			assertNotNull(iv.getDrawable());
			assertEquals("Photo 1-" + (i + 1) + ": placeholder", iv.getTag());
		}
		// Level 1 has 12 keys and 3 slots, one slot for each letter of SUN.
		assertEquals(12, kv.getChildCount());
		assertEquals(3, sl.getChildCount());

		type("S");
		assertEquals("S", sl.getFilledLetters());
		// S sits on key 0 because level 1's keys begin with SUN; the used key stays hidden until
		// its slot is cleared.
		assertEquals(View.INVISIBLE, kv.getChildAt(0).getVisibility());
		sl.getChildAt(0).performClick();
		assertEquals("", sl.getFilledLetters());
		assertEquals(View.VISIBLE, kv.getChildAt(0).getVisibility());

		// A wrong word turns the keyboard off until a slot is cleared.
		int wrong = 3;
		while ("SUN".contains(kv.getKeys().get(wrong))) {
			wrong++;
		}
		type("SU");
		kv.getChildAt(wrong).performClick();
		assertFalse(kv.isEnabled());
		// Key 2 holds N; clicking it while the keyboard is off changes nothing, so it stays
		// visible.
		kv.getChildAt(2).performClick();
		assertEquals(View.VISIBLE, kv.getChildAt(2).getVisibility());
		// Clearing the wrong letter in slot 2 turns the keyboard back on and shows that letter's
		// key again.
		sl.getChildAt(2).performClick();
		assertTrue(kv.isEnabled());
		assertEquals(View.VISIBLE, kv.getChildAt(wrong).getVisibility());

		type("N");
		idle();
		assertEquals(2, gsa().getLevel());
		// The reward is already in the stored state, not only on screen.
		assertEquals(GameState.START_COINS + GameStateAdapter.REWARD_COINS, saved().getCoins());
		assertEquals(String.valueOf(GameState.START_COINS + GameStateAdapter.REWARD_COINS), text(quiz, R.id.tvCoins));
		AlertDialog reward = dialog(quiz, "RewardDialog");
		assertEquals("SUN", shadowOf(reward).getTitle().toString());
		reward.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Level 2's puzzle has four letters.
		assertEquals(4, sl.getChildCount());
		assertEquals("2", text(quiz, R.id.tvLevel));
		assertTrue(kv.isEnabled());
	}

	private ArrayList<String> keysAfterRestart(boolean restart) throws Exception {
		if (restart) {
			restart();
		}
		play(startMain().get());
		return kv.getKeys();
	}

	@Test
	public void stateSurvivesRestartAndFallsBackToStorage() throws Exception {
		// The same keys come back on a new Quiz and after a restart, also from storage alone.
		ArrayList<String> keys = keysAfterRestart(false);
		// The same keys come back on a second Quiz in the same process.
		assertEquals(keys, keysAfterRestart(false));
		File file = new File(app.getFilesDir(), "gameState");
		// The same keys come back after a restart with the gameState file intact, then with
		// invalid JSON in it, then with the file deleted.
		assertEquals(keys, keysAfterRestart(true));
		FileWriter w = new FileWriter(file);
		w.write("{broken");
		w.close();
		assertEquals(keys, keysAfterRestart(true));
		assertTrue(file.delete());
		assertEquals(keys, keysAfterRestart(true));

		// Solving level 1 is saved, so a restarted Main shows level 2 and the rewarded coins.
		type("SUN");
		restart();
		ActivityController<Main> mc = startMain();
		assertEquals("2", text(mc.get(), R.id.tvLevel));
		assertEquals(String.valueOf(GameState.START_COINS + GameStateAdapter.REWARD_COINS), text(mc.get(), R.id.tvCoins));

		// resumeState picks up a state saved elsewhere.
		GameState other = saved();
		other.setCoins(1234);
		other.serialize(app);
		// Pausing and resuming Main rereads the stored state, which now shows 1234.
		mc.pause().resume();
		assertEquals("1234", text(mc.get(), R.id.tvCoins));
	}

	@Test
	public void lastPuzzleReturnsToMainWithFinalDialogOnce() throws Exception {
		GameState state = saved();
		state.setLevel(8);
		// Level 8 is written to storage, and restart makes the next getInstance pick it up.
		state.serialize(app);
		restart();
		Quiz quiz = play(startMain().get());
		type("ICECREAM");
		idle();
		AlertDialog reward = dialog(quiz, "RewardDialog");
		// The title shows the solution with its space, while the typed letters ICECREAM have none.
		assertEquals("ICE CREAM", shadowOf(reward).getTitle().toString());
		// Skip to the last level, saved elsewhere.
		state = saved();
		state.setLevel(12);
		state.serialize(app);
		// Level 12 is stored and loaded while the reward dialog is still open, so tapping Next
		// shows the last level.
		gsa().resumeState();
		reward.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("12", text(quiz, R.id.tvLevel));
		type("BUTTERFLY");
		idle();
		dialog(quiz, "RewardDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent next = shadowOf(quiz).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		// After the last level, Quiz opens Main with FLAG_ACTIVITY_CLEAR_TOP set.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		ActivityController<Main> mc = Robolectric.buildActivity(Main.class, next).setup();
		idle();
		AlertDialog fsd = dialog(mc.get(), "FinalSuccessDialog");
		assertTrue(fsd.isShowing());
		fsd.dismiss();
		idle();
		mc.pause().resume();
		idle();
		// Once dismissed, the final dialog does not come back on resume.
		assertNull(dialog(mc.get(), "FinalSuccessDialog"));

		// Play now shows the dialog instead of Quiz.
		mc.get().findViewById(R.id.fbtnPlay).performClick();
		idle();
		// Play no longer starts Quiz and shows the final dialog again instead.
		assertNull(shadowOf(mc.get()).getNextStartedActivity());
		assertTrue(dialog(mc.get(), "FinalSuccessDialog").isShowing());
	}

	@Test
	public void soundsPlayOnlyWhileSoundIsOn() throws Exception {
		Main main = startMain().get();
		SoundPool pool = ReflectionHelpers.getField(SoundAdapter.getInstance(app), "soundPool");
		play(main);
		// Opening Quiz played the click sound, and typing a key played choose_key.
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.click));
		type("S");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.choose_key));
		shadowOf(pool).clearPlayed();
		((WhatsInTheFoto) app).setSoundEnabled(false);
		type("U");
		main.findViewById(R.id.fbtnPlay).performClick();
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.choose_key));
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.click));
	}

	@Test
	public void keysOfEveryShippedPuzzleHoldItsSolution() throws Exception {
		for (int level = 1; level <= 12; level++) {
			GameState state = saved();
			state.setLevel(level);
			state.serialize(app);
			gsa().resumeState();
			Puzzle p = gsa().getPhoto();
			// Each shipped solution fits within the 12 keys.
			assertTrue(p.getSolution().length() <= 12);
			assertEquals(4, p.getCopyrights().length);
			for (int n = 1; n <= 4; n++) {
				// Opening each of the four photo assets throws if one of them is missing.
				app.getAssets().open("_" + p.getId() + "_" + n + ".jpg").close();
			}
			String keys = gsa().generateKeys(p, true);
			assertEquals(12, keys.length());
			StringBuilder rest = new StringBuilder(keys);
			// Removes each solution letter from a copy of the keys, so repeated letters need their
			// own keys, e.g. the two Ts of BUTTERFLY.
			for (char c : p.getSolution().toCharArray()) {
				int i = rest.indexOf(String.valueOf(c));
				assertTrue(p.getSolution() + " in " + keys, i >= 0);
				rest.deleteCharAt(i);
			}
			if (level == 1) {
				assertTrue(keys.startsWith("SUN"));
			}
		}
	}

	@Test
	public void lockedSlotsStayAndGiveBackTheLetterTheyReplace() throws Exception {
		play(startMain().get());
		type("SN");
		// Locking U into slot 1 replaces the typed N and gives N back, so key 2, which holds N, is
		// visible again.
		sl.lockSlot(1, "U");
		assertEquals(View.VISIBLE, kv.getChildAt(2).getVisibility());
		assertEquals("SU", sl.getFilledLetters());
		sl.getChildAt(1).performClick();
		// The locked slot ignores clicks and cannot be cleared by letter; only slots 0 and 2 count
		// as unlocked.
		assertFalse(sl.clearUnlockedSlot("U"));
		assertEquals("SU", sl.getFilledLetters());
		assertEquals(Arrays.asList(0, 2), sl.getUnlockedSlotIndices());
		assertTrue(sl.clearUnlockedSlot("S"));
		assertEquals("U", sl.getFilledLetters());
	}
}
