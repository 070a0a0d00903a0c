/*
 * Checks, under Robolectric, the imprint screen's links, the font and countdown widgets, the
 * component dispatch of LifecycleActivity and the public calls of the application class.
 * Activities are built through ActivityController, and the main looper is idled by hand, so posted
 * work and countdown ticks run only when a test idles. Recorder and BindingActivity watch
 * component binding from outside the activity and from inside onCreate. The reflective bound
 * helper reads LifecycleActivity's private components collection to see what Main and Quiz
 * registered.
 */
package de.raltatia.whatsinthefoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.TextView;

import com.seltarex.billingv3.UpdateInventoryComponent;
import com.seltarex.lifecycle.LifecycleActivity;
import com.seltarex.lifecycle.LifecycleComponent;
import com.seltarex.lifecycle.LifecycleState;
import com.seltarex.util.TypefaceFactory;
import com.seltarex.widget.DisabledCountdownButton;
import com.seltarex.widget.FontButton;
import com.seltarex.widget.FontTextView;

import de.raltatia.whatsinthefoto.activity.Imprint;
import de.raltatia.whatsinthefoto.activity.Main;
import de.raltatia.whatsinthefoto.activity.Quiz;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.adapter.GameStateStorage;
import de.raltatia.whatsinthefoto.ads.AdBannerComponent;
import de.raltatia.whatsinthefoto.ads.Interstitials;
import de.raltatia.whatsinthefoto.entity.GameState;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImprintAndWidgetsTest {

    /**
     * Component that logs each lifecycle state it is given and counts result callbacks; consume is
     * what it returns from onActivityResult, so a test can make it claim a result and see whether
     * other components still get it.
     */
    static class Recorder implements LifecycleComponent {
        final List<LifecycleState> states = new ArrayList<LifecycleState>();
        boolean consume;
        int results;

        public void onActivityStateChanged(LifecycleActivity activity, LifecycleState state) {
            states.add(state);
        }

        /**
         * Every result in these tests uses request code 5, so any other code fails the test from
         * inside the dispatch.
         */
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            assertEquals(5, requestCode);
            results++;
            return consume;
        }
    }

    public static class BindingActivity extends LifecycleActivity {
        /**
         * Static because Robolectric creates the activity itself; the test must set it before the
         * controller runs onCreate.
         */
        static Recorder during;

        @Override
        protected void onCreate(Bundle savedInstance) {
            super.onCreate(savedInstance);
            // Binding the same component a second time returns false, so duplicates are rejected
            // while onCreate is still running.
            assertTrue(bindComponentToLifecycle(during));
            assertFalse(bindComponentToLifecycle(during));
        }
    }

    private static Main startMain() {
        // setup() drives create, start, resume and visible; idling afterwards runs whatever Main
        // posted to the main looper during those steps.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Reads LifecycleActivity's private components field by reflection and reports whether any
     * bound component is an instance of type; the field must stay a Collection for the cast to
     * hold.
     */
    private static boolean bound(LifecycleActivity activity, Class<?> type) throws Exception {
        Field f = LifecycleActivity.class.getDeclaredField("components");
        f.setAccessible(true);
        for (Object o : (Collection<?>) f.get(activity)) {
            if (type.isInstance(o)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void imprintShowsMailAndPolicyLinksAndBackCloses() throws Exception {
        Main main = startMain();
        main.findViewById(R.id.ivImprint).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Imprint.class.getName(), next.getComponent().getClassName());

        Imprint imprint = Robolectric.buildActivity(Imprint.class, next).setup().get();
        TextView tv = (TextView) imprint.findViewById(R.id.tvImprint);
        assertTrue(tv.getMovementMethod() instanceof LinkMovementMethod);
        // The spans come back in text order, so links[0] is the mail link, then terms of service,
        // then privacy policy.
        URLSpan[] links = ((Spanned) tv.getText()).getSpans(0, tv.length(), URLSpan.class);
        assertEquals(3, links.length);
        // The subject is built from device and game data, so it is rebuilt here from the same
        // sources; the URL must match exactly, with its spaces left unencoded.
        String subject = imprint.getString(R.string.appName) + " " + WhatsInTheFoto.getInstance().getVersionName()
                + " " + Build.MODEL + " Android-" + Build.VERSION.RELEASE
                + " L1_" + GameStateAdapter.getInstance(imprint).getPhoto().getId();
        assertEquals("mailto:contact@quizapp.example?subject=" + subject, links[0].getURL());
        assertEquals(imprint.getString(R.string.termsOfServiceUrl), links[1].getURL());
        assertEquals(imprint.getString(R.string.privacyPolicyUrl), links[2].getURL());

        imprint.findViewById(R.id.abHome).performClick();
        assertTrue(imprint.isFinishing());
    }

    @Test
    public void fontWidgetsTakeTheirFontThroughTypefaceFactory() {
        Main main = startMain();
        // assertSame relies on TypefaceFactory returning one cached Typeface per asset name; a
        // factory that built a new object on each call would fail these checks even with the right
        // font.
        assertSame(TypefaceFactory.createFontFromAssets(main, "avenirnextbold.ttf"),
                ((Button) main.findViewById(R.id.fbtnPlay)).getTypeface());
        assertSame(TypefaceFactory.createFontFromAssets(main, "avenirnextbold.ttf"),
                ((TextView) main.findViewById(R.id.tvActionBarTitle)).getTypeface());
        assertSame(TypefaceFactory.createFontFromAssets(main, "avenirnextdemibold.ttf"),
                new FontTextView(main, "avenirnextdemibold.ttf").getTypeface());
        // A FontButton given a null font name keeps the same default typeface a plain Button gets.
        assertSame(new Button(main).getTypeface(), new FontButton(main, (String) null).getTypeface());
    }

    /** Idles the main looper until the button is enabled or shows until; returns each new text. */
    private static List<String> runCountdown(DisabledCountdownButton b, String until, long maxMs) throws InterruptedException {
        List<String> shown = new ArrayList<String>();
        String last = b.getText().toString();
        long end = System.currentTimeMillis() + maxMs;
        // With until null, last.equals(until) is never true, so the loop ends only when the button
        // is enabled or maxMs runs out; the text is checked after each idle, so the label change
        // that comes with enabling is recorded before the condition stops the loop.
        while (System.currentTimeMillis() < end && !b.isEnabled() && !last.equals(until)) {
            // Each pass sleeps 10 ms of real time and then runs what the main looper has queued;
            // maxMs bounds the total wall-clock wait.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (!b.getText().toString().equals(last)) {
                last = b.getText().toString();
                shown.add(last);
            }
        }
        return shown;
    }

    @Test
    public void countdownButtonFromLayoutAttributesTicksThenEnables() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute set supplies autoload, seconds and text the way a layout would; with
        // seconds 2 the button should show 2, then 1, then its text Go.
        DisabledCountdownButton b = new DisabledCountdownButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.autoload, "true").addAttribute(R.attr.seconds, "2")
                .addAttribute(android.R.attr.text, "Go").build());
        // The button starts disabled before any tick, and ticking begins only once setContentView
        // attaches it.
        assertFalse(b.isEnabled());
        activity.setContentView(b);
        assertEquals(Arrays.asList("2", "1", "Go"), runCountdown(b, null, 5000));
        assertTrue(b.isEnabled());
        b.start(2); // taken off the screen while counting: no more ticks
        // Restarted while attached, it shows 2 again; the helper stops as soon as 2 appears, so
        // the count is still running when the view is swapped out next.
        assertEquals(Arrays.asList("2"), runCountdown(b, "2", 3000));
        activity.setContentView(new TextView(activity));
        assertEquals(Arrays.asList(), runCountdown(b, null, 1500));
    }

    @Test
    public void countdownStopsRestartsFromCurrentValueAndShowsStoredLabel() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This button is never attached to a window, so start and restart drive the ticks on their
        // own.
        DisabledCountdownButton b = new DisabledCountdownButton(activity);
        b.setText("Play");
        b.start(3);
        assertEquals(Arrays.asList("3", "2"), runCountdown(b, "2", 3000));
        // stop freezes the count at 2 and keeps the button disabled; a label set while stopped
        // becomes the text shown when the count ends.
        b.stop();
        b.setText("Again");
        assertEquals(Arrays.asList(), runCountdown(b, null, 1500));
        assertFalse(b.isEnabled());
        // restart continues from the frozen 2, so the next label is 1, followed by the stored
        // Again rather than the earlier Play.
        b.restart();
        assertEquals(Arrays.asList("1", "Again"), runCountdown(b, null, 3000));
        assertTrue(b.isEnabled());
    }

    @Test
    public void lifecycleComponentsGetEveryStateAndResultsBindingAfterCreateThrows() {
        Recorder before = new Recorder();
        Recorder during = BindingActivity.during = new Recorder();
        ActivityController<BindingActivity> c = Robolectric.buildActivity(BindingActivity.class);
        // Before create, binding succeeds and a duplicate returns false, but no state is delivered
        // until the activity moves.
        assertTrue(c.get().bindComponentToLifecycle(before));
        assertFalse(c.get().bindComponentToLifecycle(before));
        assertTrue(before.states.isEmpty());
        c.create().start();
        // After onCreate the activity refuses new components with IllegalStateException, so
        // components must be bound in or before onCreate.
        try {
            c.get().bindComponentToLifecycle(new Recorder());
            fail("bound after onCreate");
        } catch (IllegalStateException expected) {
        }
        c.resume().visible().windowFocusChanged(true);
        Intent request = new Intent("pick");
        c.get().startActivityForResult(request, 5);
        shadowOf(c.get()).receiveResult(request, Activity.RESULT_OK, null);
        // With neither component consuming, a result reaches both: 1 + 1 = 2.
        assertEquals(2, before.results + during.results);
        // Once both consume, one of them claims the result and the other is not called, so only
        // one more call is counted: 2 + 1 = 3.
        before.consume = during.consume = true;
        c.get().startActivityForResult(request, 5);
        shadowOf(c.get()).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(3, before.results + during.results);

        c.pause().stop().destroy();
        // Both components, bound before and during onCreate, see the same full sequence in this
        // order, including the window focus change.
        List<LifecycleState> all = Arrays.asList(LifecycleState.CREATE, LifecycleState.START, LifecycleState.RESUME,
                LifecycleState.WINDOW_FOCUS_CHANGED, LifecycleState.PAUSE, LifecycleState.STOP, LifecycleState.DESTROY);
        assertEquals(all, before.states);
        assertEquals(all, during.states);
    }

    @Test
    public void mainAndQuizBindTheirComponentsThroughLifecycleActivity() throws Exception {
        Main main = startMain();
        assertTrue(bound(main, UpdateInventoryComponent.class) && bound(main, AdBannerComponent.class));

        main.findViewById(R.id.fbtnPlay).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(bound(Robolectric.buildActivity(Quiz.class, next).setup().get(), Interstitials.class));
    }

    @Test
    public void applicationPublicCallsWorkAsTheirCodeSays() throws Exception {
        WhatsInTheFoto app = WhatsInTheFoto.getInstance();
        // Robolectric's package manager supplies the versionName from the test manifest, and
        // getVersionName must return exactly that.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(version, app.getVersionName());
        assertEquals("brazil-" + version, app.getLocalizedVersionName());

        // isFirstStart answers true only on its first call; that call records the start, so the
        // next call already sees false.
        assertTrue(app.isFirstStart());
        assertFalse(app.isFirstStart());

        String id = app.getPersistentDeviceId();
        // Round-tripping through UUID.fromString proves the id is a UUID in canonical lowercase
        // text; the second call must return the same stored value.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, app.getPersistentDeviceId());

        int type = app.getShareTestUserType();
        assertTrue(type == WhatsInTheFoto.SHARE_USER_TYPE_MSG || type == WhatsInTheFoto.SHARE_USER_TYPE_CUSTOM);
        // The chosen share test type is stored as a long under shareTestUser in the settings
        // preferences, so it stays fixed across later calls.
        assertEquals(type, app.getSharedPreferences("settings", 0).getLong("shareTestUser", 0));

        // Pool packages are files named level<n>.zip in the files directory; deleting a missing
        // one returns false and deleting an existing one returns true.
        assertFalse(app.existsPoolPackage(3));
        assertFalse(app.deletePoolPackage(3));
        assertTrue(new File(app.getFilesDir(), "level3.zip").createNewFile());
        assertTrue(app.existsPoolPackage(3));
        assertTrue(app.deletePoolPackage(3));
        assertFalse(app.existsPoolPackage(3));

        // Before this test serializes any state, both loaders yield 500 coins.
        assertEquals(500, GameState.recoverFromOldEnglishVersion(app, new GameStateStorage(app)).getCoins());
        assertEquals(500, GameState.deserialize(app, new GameStateStorage(app)).getCoins());

        // After a level 2 state holding START_COINS is serialized, recovery from the old version
        // returns those saved coins instead of 500.
        GameState state = GameState.deserialize(app, new GameStateStorage(app));
        state.setCoins(GameState.START_COINS);
        state.setLevel(2);
        state.serialize(app);
        assertEquals(GameState.START_COINS, GameState.recoverFromOldEnglishVersion(app, new GameStateStorage(app)).getCoins());
    }
}
