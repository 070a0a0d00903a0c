/*
 * Checks the app's ad behaviour with Robolectric against a local game server that is started once
 * for the whole class: remote config chosen by locale and level, which levels become interstitial
 * slots, banner loading in Main, cross-promotion setup from Splash, and Chartboost lifecycle
 * calls. The ad, analytics and cross-promotion classes keep static logs of their calls, and setUp
 * empties them so each test sees only its own calls. System properties route the app to the
 * server, and tearDown puts back the locale and server address that single tests change. Game
 * state lives in shared singletons, so a level reached in one step carries into the later steps of
 * that test.
 */
package de.raltatia.whatsinthefoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.adnetwork.AdNetwork;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.seltarex.cps.CpsAppOfTheDay;
import com.seltarex.cps.CpsController;

import de.raltatia.whatsinthefoto.activity.Main;
import de.raltatia.whatsinthefoto.activity.Quiz;
import de.raltatia.whatsinthefoto.activity.Splash;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.entity.Puzzle;
import de.raltatia.whatsinthefoto.widget.KeyboardView;

import gameserver.GameServer;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Remote config from the server stand-in, interstitials between levels, banner, cross-promotion, Chartboost. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Base URL of the server, set once in startServer and reused by tearDown to undo tests that
     * redirect the app elsewhere.
     */
    private static String server;
    private WhatsInTheFoto app;
    private GameStateAdapter game;
    /**
     * JUnit builds a new instance for each test, so this captures the default locale before that
     * test changes it.
     */
    private final Locale locale = Locale.getDefault();

    @BeforeClass
    public static void startServer() throws Exception {
        // The port GameServer.start returns for argument 0 goes into the base URL, and both the
        // config property and the image property point at that base.
        server = "http://127.0.0.1:" + GameServer.start(0);
        System.setProperty("whatsinthefoto.server", server);
        System.setProperty("whatsinthefoto.images", server);
    }

    @AfterClass
    public static void stopServer() {
        GameServer.stop();
        System.clearProperty("whatsinthefoto.server");
        System.clearProperty("whatsinthefoto.images");
    }

    @Before
    public void setUp() {
        app = WhatsInTheFoto.getInstance();
        game = GameStateAdapter.getInstance(app);
        AdNetwork.loads.clear();
        Chartboost.calls.clear();
        CpsAppOfTheDay.calls.clear();
        FlurryAgent.events.clear();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        // configDefaultsWhileServerDownThenQuizLoadsIt points this property at an unreachable
        // address; resetting it here keeps that address out of later tests even if that test stops
        // midway.
        System.setProperty("whatsinthefoto.server", server);
    }

    /**
     * Runs the tasks queued on the main looper, so work posted by clicks and dialogs finishes
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 seconds, and returns either way; callers
     * assert the result themselves where it matters.
     */
    private void waitForConfig() throws InterruptedException {
        for (int i = 0; i < 100 && !app.isRemoteConfigLoaded(); i++)
            Thread.sleep(50);
    }

    /** Solves n puzzles in the quiz and taps Next after each; per level: InterstitialSlot, NewInterstitialSlot, InterstitialAdNotReady logged (1) or not (0). */
    private String play(Quiz quiz, int n) {
        StringBuilder slots = new StringBuilder();
        for (int i = 0; i < n; i++) {
            idle();
            KeyboardView keys = (KeyboardView) quiz.findViewById(R.id.kvKeyboard);
            // Types the solution by clicking, for each letter, the keyboard child at the index
            // getVisibleKeyIndex reports for that letter.
            for (char c : game.getPhoto().getSolution().toCharArray())
                keys.getChildAt(keys.getVisibleKeyIndex(String.valueOf(c))).performClick();
            idle();
            // Cleared after the solve and before tapping Next, so only events logged by the Next
            // tap count for this level.
            FlurryAgent.events.clear();
            DialogFragment reward = (DialogFragment) quiz.getSupportFragmentManager().findFragmentByTag("RewardDialog");
            ((AlertDialog) reward.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // Levels are separated by a space, so two levels read like "111 011".
            slots.append(i > 0 ? " " : "");
            for (String event : new String[] {"InterstitialSlot", "NewInterstitialSlot", "InterstitialAdNotReady"})
                slots.append(FlurryAgent.events.contains(event) ? 1 : 0);
        }
        return slots.toString();
    }

    @Test
    public void configComesFromServerForLanguageAndLevel() throws Exception {
        waitForConfig();
        assertTrue(app.isRemoteConfigLoaded());
        // The locale changes after the config has loaded, yet the values follow it, so getConfig
        // resolves the language when it is called.
        Locale.setDefault(new Locale("pt", "BR"));
        assertEquals(10, app.getConfig().getPremiumInterstitialPercent());
        assertEquals(3, app.getConfig().getAdInterstitialInterval());
        AppStartTest.reachLevel(20);
        // At level 20 the pt-BR interval drops from 3 to 2, so the config also depends on the
        // player's level.
        assertEquals(2, app.getConfig().getAdInterstitialInterval());
        Locale.setDefault(Locale.GERMANY);
        assertEquals(0, app.getConfig().getPremiumInterstitialPercent());
        assertEquals(3, app.getConfig().getAdInterstitialInterval());
    }

    @Test
    public void configDefaultsWhileServerDownThenQuizLoadsIt() throws Exception {
        Locale.setDefault(new Locale("pt", "BR"));
        // Port 1 on the local host, where the config request is expected to fail.
        System.setProperty("whatsinthefoto.server", "http://127.0.0.1:1");
        // Re-runs application start so the config load is tried again against the bad address; the
        // 300 ms sleep gives that attempt time to end.
        app.onCreate();
        Thread.sleep(300);
        assertFalse(app.isRemoteConfigLoaded());
        RemoteConfig.ConfigData config = app.getConfig();
        // With nothing loaded these are the defaults: no premium interstitials, interstitials on,
        // interval 3 and session level offset 3.
        assertEquals(0, config.getPremiumInterstitialPercent());
        assertTrue(config.isAdInterstitialEnabled());
        assertEquals(3, config.getAdInterstitialInterval());
        assertEquals(3, config.getAdInterstitialSessionLevelOffset());

        System.setProperty("whatsinthefoto.server", server);
        // Starting Quiz with the server back triggers another load, after which the pt-BR value 10
        // appears.
        Robolectric.buildActivity(Quiz.class).setup();
        waitForConfig();
        assertEquals(10, app.getConfig().getPremiumInterstitialPercent());
    }

    @Test
    public void dueInterstitialWithoutFillGoesOnToNextPuzzle() {
        AppStartTest.reachLevel(5);
        ActivityController<Quiz> controller = Robolectric.buildActivity(Quiz.class).setup();
        Quiz quiz = controller.get();
        // From level 5 one solved level logs all three events and records two interstitial loads,
        // yet the quiz still moves on to level 6 with the loading indicator hidden.
        assertEquals("111", play(quiz, 1));
        assertEquals(Arrays.asList("interstitial", "interstitial"), AdNetwork.loads);
        assertEquals(View.GONE, quiz.findViewById(R.id.flLoadingIndicator).getVisibility());
        assertEquals("6", ((TextView) quiz.findViewById(R.id.tvLevel)).getText().toString());
        assertEquals(1, app.getCountOfLevelsPlayedInSession());
        assertEquals(1, app.getCountOfLevelsWithoutAds());
        controller.pause().stop().destroy();

        // premium: no interstitial is asked for
        app.setIsPremium(true);
        AdNetwork.loads.clear();
        quiz = Robolectric.buildActivity(Quiz.class).setup().get();
        play(quiz, 1);
        assertEquals("7", ((TextView) quiz.findViewById(R.id.tvLevel)).getText().toString());
        assertTrue(AdNetwork.loads.isEmpty());
    }

    @Test
    public void adSlotRules() {
        // first session: nothing below the minimum level; the first counted level and every third one are slots
        AppStartTest.reachLevel(4);
        Quiz quiz = Robolectric.buildActivity(Quiz.class).setup().get();
        // Levels 4 to 8 are played: level 4 logs nothing, levels 5 and 8 log all three events, and
        // levels 6 and 7 log only the last two.
        assertEquals("000 111 011 011 111", play(quiz, 5));
        assertEquals(4, app.getCountOfLevelsPlayedInSession());
        // Level 4 is left out of the session count (4) but included in the count of levels without
        // ads (5).
        assertEquals(5, app.getCountOfLevelsWithoutAds());

        // bonus puzzles never, and they do not count
        Puzzle bonus = new Gson().fromJson("{\"id\":9001,\"solution\":\"SUNSET\",\"date\":\"2020-01-01\",\"copyright\":\"c\"}", Puzzle.class);
        bonus.mergeCopyrights();
        game.setBonusPuzzle(bonus);
        game.useBonusPuzzle(true);
        quiz = Robolectric.buildActivity(Quiz.class).setup().get();
        // Solving the bonus logs none of the three events, and Quiz then returns to Main instead
        // of going on to a next level.
        assertEquals("000", play(quiz, 1));
        assertEquals(Main.class.getName(), shadowOf(quiz).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, app.getCountOfLevelsPlayedInSession());
        assertEquals(5, app.getCountOfLevelsWithoutAds());

        // a later session at level 9: its first level is a slot, ads wait for the session level offset (3)
        app.onCreate();
        // Turns the bonus off again so that the new Quiz plays regular level 9.
        game.useBonusPuzzle(false);
        quiz = Robolectric.buildActivity(Quiz.class).setup().get();
        // Levels 9 to 11: the first logs only InterstitialSlot, the second logs nothing, and the
        // third logs the last two events.
        assertEquals("100 000 011", play(quiz, 3));
    }

    @Test
    public void bannerOnlyForNonPremium() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Main asks for exactly one banner, and the adview id still resolves to the ViewStub, so
        // the stub was not inflated here.
        assertEquals(Arrays.asList("banner"), AdNetwork.loads);
        assertTrue(main.findViewById(R.id.adview) instanceof ViewStub);

        app.setIsPremium(true);
        AdNetwork.loads.clear();
        Robolectric.buildActivity(Main.class).setup();
        assertTrue(AdNetwork.loads.isEmpty());
    }

    @Test
    public void crossPromotionAnswersWithoutBlocking() throws Exception {
        Locale.setDefault(new Locale("pt", "BR"));
        AppStartTest.reachLevel(6);
        long start = System.currentTimeMillis();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = AppStartTest.runUntilNextActivity(splash);
        // The whole Splash run, up to the point where it requests Main, must stay under 3 seconds,
        // so the cross-promotion calls cannot hold it up.
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertEquals(WhatsInTheFoto.CPS_APP_ID, CpsController.configuration.appId);
        assertEquals(WhatsInTheFoto.CPS_APP_SECRET, CpsController.configuration.appSecret);
        // Only the locale's language is passed on, without the country.
        assertEquals("pt", CpsController.configuration.language);
        assertFalse(CpsController.userInfo.isPremium);
        // Splash only loads the promotion into the cache.
        assertEquals(Arrays.asList("loadIntoCache"), CpsAppOfTheDay.calls);

        CpsAppOfTheDay.calls.clear();
        Robolectric.buildActivity(Main.class, next).setup();
        // Main on top of that shows the promotion if it is cached and then loads again, in this
        // order.
        assertEquals(Arrays.asList("loadIntoCache", "showIfCached", "loadIntoCache"), CpsAppOfTheDay.calls);

        app.setIsPremium(true);
        // Switching to premium reaches the cross-promotion user info at once.
        assertTrue(CpsController.userInfo.isPremium);
    }

    @Test
    public void chartboostFollowsQuizAndBackReturnsToMain() {
        ActivityController<Quiz> controller = Robolectric.buildActivity(Quiz.class).setup();
        Quiz quiz = controller.get();
        quiz.findViewById(R.id.abHome).performClick();
        assertTrue(quiz.isFinishing());
        controller.pause().stop().destroy();
        // Chartboost receives the lifecycle in order, with the home button reported as
        // onBackPressed between onStart and onStop.
        assertEquals(Arrays.asList("onCreate YOUR_CHARTBOOST_APP_ID", "onStart", "onBackPressed", "onStop", "onDestroy"), Chartboost.calls);
    }
}
