/*
 * Checks the daily bonus challenge end to end against a local game server that is started fresh
 * for each test, whose request log shows what the app downloaded. Tests move the default time zone
 * so the local clock reads a chosen half hour, reach a level through AppStartTest.reachLevel, and
 * then poll the main looper with until while background downloads finish. setUp points the server
 * and image properties at the new server; tearDown stops it and puts back the properties and time
 * zone as they were before. The last test drives the photo package download dialog both to success
 * and to failure.
 */
package de.raltatia.whatsinthefoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.raltatia.whatsinthefoto.activity.Main;
import de.raltatia.whatsinthefoto.activity.Quiz;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.dialog.DownloadProgressDialog;
import de.raltatia.whatsinthefoto.entity.GameState;
import de.raltatia.whatsinthefoto.entity.Puzzle;
import de.raltatia.whatsinthefoto.widget.KeyboardView;

import gameserver.GameServer;

import java.io.File;
import java.time.LocalDate;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The daily bonus challenge against the game server stand-in: Main downloads it, Quiz plays it,
 * Main counts down to the next one; and the photo package download dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BonusChallengeTest {

    /**
     * Captured per test instance, before clockAt or zone change the default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private static final String SERVER = "whatsinthefoto.server", IMAGES = "whatsinthefoto.images";
    /**
     * Either value may be null, in which case restore clears the property instead of setting it.
     */
    private final String serverBefore = System.getProperty(SERVER), imagesBefore = System.getProperty(IMAGES);
    private Context app;
    private GameStateAdapter state;
    private String server;

    @Before
    public void setUp() throws Exception {
        server = "http://127.0.0.1:" + GameServer.start(0);
        System.setProperty(SERVER, server);
        System.setProperty(IMAGES, server);
        GameServer.requests.clear();
        app = RuntimeEnvironment.getApplication();
        state = GameStateAdapter.getInstance(app);
    }

    @After
    public void tearDown() {
        GameServer.stop();
        restore(SERVER, serverBefore);
        restore(IMAGES, imagesBefore);
        TimeZone.setDefault(zone);
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** Makes the local clock show hour:30 now; returns the zone's offset in minutes. */
    private static int clockAt(int hour) {
        // Minutes since midnight UTC, e.g. 850 at 14:10 UTC.
        int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
        // Offset that puts local time at hour:30: for hour 18 at 850 it is 1110 - 850 = 260, i.e.
        // GMT+04:20. Adding 1440 before the second modulo turns Java's negative remainder into a
        // value in 0..1439.
        int off = ((hour * 60 + 30 - utc) % 1440 + 1440) % 1440;
        // Offsets past 12 hours become negative so the zone stays within -12..+12 hours: hour 17
        // at 1320 (22:00 UTC) gives -270, which the modulo makes 1170, which turns back into -270,
        // i.e. GMT-04:30.
        return zone(off > 720 ? off - 1440 : off);
    }

    private static int zone(int off) {
        // Builds a custom zone id such as GMT+04:20 from the sign, hours and minutes of the
        // offset.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
        return off;
    }

    private static boolean until(Callable<Boolean> done) throws Exception {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, and returns false instead of
        // failing, so callers can add their own message.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private Main startMainUntilBonus() throws Exception {
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Waits both for the state to hold the bonus and for Main to show its bonus panel.
        assertTrue("no bonus", until(() -> state.getBonusPuzzle() != null
                && main.findViewById(R.id.rlBonus).getVisibility() == View.VISIBLE));
        return main;
    }

    private int bonusRequests() {
        int n = 0;
        for (String path : GameServer.requests.toArray(new String[0])) {
            // Counts bonus list requests and requests under /en/; the countdown's
            // /bonuschallenges/next-en.txt matches neither prefix.
            n += path.startsWith("/bonuschallenges/bonusChallenges") || path.startsWith("/en/") ? 1 : 0;
        }
        return n;
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bonusIsDownloadedPlayedInQuizAndCountedDownInMain() throws Exception {
        clockAt(18);
        AppStartTest.reachLevel(10);
        int coins = state.getNumberOfCoins();
        Main main = startMainUntilBonus();
        Puzzle bonus = state.getBonusPuzzle();
        // At 18:30 local time the bonus is dated today.
        assertEquals(LocalDate.now().toString(), bonus.getDate());
        assertEquals("Photo: placeholder", bonus.getCopyrights()[3]);
        for (int i = 1; i <= 4; i++) {
            // All four photos are saved as bonus_1.jpg to bonus_4.jpg in the files directory.
            assertTrue(new File(app.getFilesDir(), "bonus_" + i + ".jpg").length() > 0);
        }
        Button play = main.findViewById(R.id.btnPlayBonus);
        assertTrue(play.isEnabled());

        play.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Quiz.class.getName(), next.getComponent().getClassName());
        final Quiz quiz = Robolectric.buildActivity(Quiz.class, next).setup().get();
        assertTrue("photos", until(() -> "Photo: placeholder".equals(((ImageView) quiz.findViewById(R.id.ivPhoto4)).getTag())));
        assertNotNull(((ImageView) quiz.findViewById(R.id.ivPhoto1)).getDrawable());
        assertEquals(quiz.getString(R.string.bonusTitle).toUpperCase(), ((TextView) quiz.findViewById(R.id.tvLevel)).getText().toString());

        // The reveal joker is kept with the bonus, not with the level.
        quiz.findViewById(R.id.ivJokerReveal).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, state.getShowJokerBonusIndices().size());
        assertTrue(state.getShowJokerIndices().isEmpty());
        // Index of the letter the joker revealed; that slot is already filled, so the loop below
        // skips it.
        int revealed = state.getShowJokerBonusIndices().get(0);
        KeyboardView keyboard = quiz.findViewById(R.id.kvKeyboard);
        String solution = bonus.getSolution();
        for (int i = 0; i < solution.length(); i++) {
            if (i != revealed) {
                keyboard.getChildAt(keyboard.getVisibleKeyIndex(solution.substring(i, i + 1))).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state.isBonusFromDateSolved(bonus.getDate()));
        // Solving the bonus leaves the level at 10.
        assertEquals(10, state.getLevel());
        // The assertion expects 60 coins off for the reveal and BONUS_REWARD_COINS added for the
        // solve.
        assertEquals(coins - 60 + GameStateAdapter.BONUS_REWARD_COINS, state.getNumberOfCoins());
        click(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Main.class.getName(), shadowOf(quiz).getNextStartedActivity().getComponent().getClassName());

        // Back on Main the solved day is not downloaded again; the next one is counted down.
        ActivityController<Main> again = Robolectric.buildActivity(Main.class).setup();
        final Button countdown = again.get().findViewById(R.id.btnPlayBonus);
        // At 18:30 local time the next challenge comes at 18:00 the next day, 23:30 away, so
        // shortly after the start the button reads 23:29:xx; the pattern allows times down to
        // 23:20.
        assertTrue("countdown", until(() -> countdown.getText().toString().matches("23:2\\d:\\d\\d")));
        assertFalse(countdown.isEnabled());
        // Five counted requests in all across both Main screens, plus the next-en.txt request
        // behind the countdown.
        assertEquals(5, bonusRequests());
        assertTrue(GameServer.requests.contains("/bonuschallenges/next-en.txt"));
        again.pause().stop();
    }

    @Test
    public void noBonusBelowLevelTenOrOffline() throws Exception {
        AppStartTest.reachLevel(9);
        Main low = Robolectric.buildActivity(Main.class).setup().get();
        AppStartTest.reachLevel(10);
        // Turns the default network off before the second Main, so that Main must skip the
        // download although the level is high enough.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        Main offline = Robolectric.buildActivity(Main.class).setup().get();
        // The sleep and the idle give any download that did start time to reach the server log.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bonusRequests());
        assertNull(state.getBonusPuzzle());
        assertEquals(View.INVISIBLE, low.findViewById(R.id.rlBonus).getVisibility());
        assertEquals(View.INVISIBLE, offline.findViewById(R.id.rlBonus).getVisibility());
    }

    @Test
    public void challengeDaySwitchesAtSix() throws Exception {
        AppStartTest.reachLevel(10);
        // At 17:30 local time, before the switch, yesterday's challenge is still shown.
        int off = clockAt(17);
        startMainUntilBonus();
        assertEquals(LocalDate.now().minusDays(1).toString(), state.getBonusPuzzle().getDate());

        // One hour later on the same local day, today's challenge replaces it.
        zone(off + 60);
        final String today = LocalDate.now().toString();
        Robolectric.buildActivity(Main.class).setup();
        assertTrue(until(() -> state.getBonusPuzzle() != null && today.equals(state.getBonusPuzzle().getDate())));
    }

    @Test
    public void failedPhotoLeavesNoBonus() throws Exception {
        // Photo requests go under a /missing prefix and are expected to fail, while the bonus list
        // still comes from the server.
        System.setProperty(IMAGES, server + "/missing");
        clockAt(18);
        AppStartTest.reachLevel(10);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Waits until the first photo was asked for, then 500 ms more for the failure to be
        // handled.
        assertTrue(until(() -> GameServer.requests.contains("/missing/en/_9002_1.jpg")));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // No bonus is kept when a photo cannot be loaded, and the panel stays hidden.
        assertNull(state.getBonusPuzzle());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.rlBonus).getVisibility());
    }

    /** Opened as Quiz opens it for a missing photo package. */
    private void openDownload(Quiz quiz) {
        Puzzle photo = state.getPhoto();
        // Counts the packages from the current pool to the last one, e.g. last pool 3 and current
        // pool 1 give 3 packages and 75 additional images.
        int size = GameState.getLastPoolId() + 1 - photo.getPoolId();
        DownloadProgressDialog dlg = new DownloadProgressDialog();
        dlg.setCancelable(false);
        dlg.setApproximatingSize(size);
        dlg.setAdditionalImages(size * 25);
        dlg.setCurrentPoolId(photo.getPoolId());
        dlg.show(quiz.getSupportFragmentManager(), Quiz.class.getSimpleName());
    }

    @Test
    public void downloadDialogLoadsPackagesOrReturnsToMain() throws Exception {
        Quiz quiz = Robolectric.buildActivity(Quiz.class).setup().get();
        openDownload(quiz);
        // On success the dialog restarts Quiz, and the progress bar ends at its maximum.
        Intent next = AppStartTest.runUntilNextActivity(quiz);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(Quiz.class.getName(), next.getComponent().getClassName());
        assertEquals(progress.getMax(), progress.getProgress());
        File zip = new File(app.getFilesDir(), "level" + state.getPhoto().getPoolId() + ".zip");
        ZipFile photos = new ZipFile(zip);
        // The downloaded zip for the current pool holds the fourth photo of the current puzzle.
        assertNotNull(photos.getEntry("_" + state.getPhoto().getId() + "_4.jpg"));
        photos.close();

        zip.delete();
        // With the zip gone and the server stopped, the same dialog must fail.
        GameServer.stop();
        quiz = Robolectric.buildActivity(Quiz.class).setup().get();
        openDownload(quiz);
        next = AppStartTest.runUntilNextActivity(quiz);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.downloadFailed), ShadowToast.getTextOfLatestToast());
        // A failed download leaves no partial zip behind.
        assertFalse(zip.exists());
    }
}
