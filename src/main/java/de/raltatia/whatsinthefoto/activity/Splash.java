/*
 * Splash screen that starts two jobs side by side and opens Main once both are done. One job loads
 * puzzles and sound on a background thread. The other caches the app of the day when features and
 * player level allow it. Each job counts down its own CountDownLatch, and a third background task
 * waits on both latches before switching screens. Both latches must be created before waitForTasks
 * runs, which the order of calls in onCreate ensures.
 */
package de.raltatia.whatsinthefoto.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;

import com.seltarex.cps.CpsAppOfTheDay;

import de.raltatia.whatsinthefoto.WhatsInTheFoto;
import de.raltatia.whatsinthefoto.activity.core.WhatsInTheFotoActivity;
import de.raltatia.whatsinthefoto.adapter.Features;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.adapter.SoundAdapter;
import de.raltatia.whatsinthefoto.ads.Interstitials;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Splash extends WhatsInTheFotoActivity {

    /**
     * Counted down once on success, on failure or when preloading is skipped; the waiter gives it
     * at most 3 seconds.
     */
    private CountDownLatch aotdLatch;
    private CountDownLatch resourcesLatch;

    private WhatsInTheFoto app;


    protected final String tag = getClass().getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.app = WhatsInTheFoto.getInstance();
        this.app.initCps();

        loadResources();
        preloadCpsAotd();
        waitForTasks();
    }

    private void preloadCpsAotd() {
        // Created before the readiness check so that the skip branch can also release it.
        aotdLatch = new CountDownLatch(1);

        if (isReadyForCpsAotd()) {
            CpsAppOfTheDay aotd = new CpsAppOfTheDay(this);
            aotd.loadIntoCache(new CpsAppOfTheDay.Listener() {
                @Override
                public void onSuccess() {
                    aotdLatch.countDown();
                }

                @Override
                public void onFail() {
                    aotdLatch.countDown();
                }
            });
        }
        else {
            aotdLatch.countDown();
        }
    }

    private boolean isReadyForCpsAotd() {
        // The level must be strictly above the ad minimum: with a minimum of 5, level 5 skips the
        // preload and level 6 runs it.
        return Features.getInstance().isCpsEnabled() &&
                GameStateAdapter.getInstance(this).getLevel() > Interstitials.getMinLevelForAds();
    }

    private void loadResources() {
        resourcesLatch = new CountDownLatch(1);

        // Parallel execution matters here, because the waiting task blocks on this latch; on a
        // serial executor the two tasks could stall each other.
        AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                GameStateAdapter.getInstance(Splash.this).updatePuzzles();
                // Called for its side effect on a background thread; the returned instance is
                // discarded.
                SoundAdapter.getInstance(Splash.this);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Runs on the main thread after the background work has finished.
                resourcesLatch.countDown();
            }
        }, new Void[0]);
    }

    private void waitForTasks() {
        AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The boolean result of await is ignored, so a timeout simply moves on. After
                    // an interrupt, the stack trace is printed and the resources wait still
                    // follows.
                    aotdLatch.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // No timeout here, so Main opens only after the resources task has counted
                    // down.
                    resourcesLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread, which is where opening the next activity
                // happens.
                goToMain();
            }
        }, new Void[0]);
    }

    private void goToMain() {
        openActivity(Main.class);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
