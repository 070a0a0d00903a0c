/*
 * Launches the app from Splash, follows it into Main, checks the starting level and coins, and
 * renders Main's window into a PNG file. The two static helpers are shared with the other tests:
 * runUntilNextActivity drives an activity until it launches another one, and reachLevel advances
 * the saved game without going through the UI. Native graphics mode lets the screenshot draw real
 * pixels.
 */
package de.raltatia.whatsinthefoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.raltatia.whatsinthefoto.activity.Main;
import de.raltatia.whatsinthefoto.activity.Splash;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.entity.GameState;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: the launcher activity Splash runs until it opens Main; Main's
 * level and coins are printed and a screenshot of it is written (system property screenshot, by
 * default target/main.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /** Runs the main looper until the activity has asked to start another one. */
    public static Intent runUntilNextActivity(Activity activity) throws InterruptedException {
        // Runs up to 200 rounds of idling and 50 ms sleeps, about 10 seconds; the real sleep gives
        // background threads time to post their results. On timeout it returns null, which callers
        // assert against.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so a later call reports only
            // newer launches.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Solves puzzles until the player has reached the given level. */
    public static void reachLevel(int level) {
        GameStateAdapter gsa = GameStateAdapter.getInstance(RuntimeEnvironment.getApplication());
        // A level already at or above the target is left unchanged, so this helper never lowers
        // the level.
        while (gsa.getLevel() < level) {
            gsa.markPuzzleAsSolved(0);
        }
    }

    @Test
    public void splashOpensMainWithLevelAndCoins() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = runUntilNextActivity(splash);
        assertNotNull("Splash did not open a screen", next);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());

        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String level = ((TextView) main.findViewById(R.id.tvLevel)).getText().toString();
        String coins = ((TextView) main.findViewById(R.id.tvCoins)).getText().toString();
        System.out.println("Screen: " + main.getClass().getSimpleName() + " \"" + main.getTitle() + "\"");
        System.out.println("Level: " + level);
        System.out.println("Coins: " + coins);
        assertEquals("1", level);
        assertEquals(String.valueOf(GameState.START_COINS), coins);

        // the screen as the host gives it (robolectric.properties)
        int width = main.getResources().getDisplayMetrics().widthPixels;
        int height = main.getResources().getDisplayMetrics().heightPixels;
        View decor = main.getWindow().getDecorView();
        // Measuring and laying out the decor view at exactly the display size before drawing gives
        // it that size in the bitmap, even if the window was never laid out.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The system property screenshot overrides the output path.
        File png = new File(System.getProperty("screenshot", "target/main.png"));
        FileOutputStream out = new FileOutputStream(png);
        // Quality 100 is passed, though PNG is lossless and ignores it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
