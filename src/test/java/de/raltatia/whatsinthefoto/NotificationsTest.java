/*
 * Tests, under Robolectric, the settings screen, the three daily alarms Main schedules, and what
 * LetterReceiver, BonusPuzzleReceiver and EventGiftReceiver post and save. Alarms are read from
 * ShadowAlarmManager and named by their receiver's simple class name. Receivers are invoked
 * directly through receive, and their notifications are read back by id through text: letter hints
 * use id 1, the bonus puzzle id 2 and the gift id 3. Switches are flipped through the
 * application's setters, and Main applies them on its next resume.
 */
package de.raltatia.whatsinthefoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.media.SoundPool;
import android.view.ViewGroup;
import android.widget.CheckBox;

import de.raltatia.whatsinthefoto.activity.Main;
import de.raltatia.whatsinthefoto.activity.Settings;
import de.raltatia.whatsinthefoto.activity.Splash;
import de.raltatia.whatsinthefoto.adapter.BonusPuzzleReceiver;
import de.raltatia.whatsinthefoto.adapter.EventGiftReceiver;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.adapter.GameStateStorage;
import de.raltatia.whatsinthefoto.adapter.LetterReceiver;
import de.raltatia.whatsinthefoto.adapter.SoundAdapter;
import de.raltatia.whatsinthefoto.entity.GameState;

import java.util.Calendar;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings screen, the alarms Main schedules and the notifications of their receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private WhatsInTheFoto app;
    private NotificationManager nm;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // nm and alarms are taken from the test application, so notifications and alarms posted by
        // receivers and by Main show up here.
        app = (WhatsInTheFoto) RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void settingsShowAndStoreSwitchesAndSoundOffSilences() {
        // Switched off before Main starts, so Settings must show the bonus box unchecked while the
        // sound and hint boxes stay at their default on.
        app.setBonusNotificationEnabled(false);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // SoundAdapter keeps its SoundPool private, so reflection fetches it and the shadow can
        // report which raw resources were played; clearPlayed forgets sounds played during Main's
        // start.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(SoundAdapter.getInstance(app), "soundPool"));
        pool.clearPlayed();
        // The settings button is found as the last child of the action bar's first child, so this
        // lookup depends on that layout order.
        ViewGroup bar = (ViewGroup) ((ViewGroup) main.findViewById(R.id.actionBar)).getChildAt(0);
        bar.getChildAt(bar.getChildCount() - 1).performClick(); // the settings button
        assertTrue(pool.wasResourcePlayed(R.raw.click));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());

        Settings settings = Robolectric.buildActivity(Settings.class, next).setup().get();
        CheckBox sound = (CheckBox) settings.findViewById(R.id.cbSound);
        CheckBox hint = (CheckBox) settings.findViewById(R.id.cbHintNotification);
        CheckBox bonus = (CheckBox) settings.findViewById(R.id.cbBonusNotification);
        assertTrue(sound.isChecked());
        assertTrue(hint.isChecked());
        assertFalse(bonus.isChecked());

        pool.clearPlayed();
        sound.performClick();
        hint.performClick();
        bonus.performClick();
        // Sound is a static flag on the application, while the two notification switches are read
        // back through its getters.
        assertFalse(WhatsInTheFoto.SOUND_ENABLED);
        assertFalse(app.isHintNotificationEnabled());
        assertTrue(app.isBonusNotificationEnabled());
        SoundAdapter.getInstance(app).click();
        // With sound off, click plays nothing even though the adapter is still called.
        assertFalse(pool.wasResourcePlayed(R.raw.click));

        settings.findViewById(R.id.abHome).performClick();
        assertTrue(settings.isFinishing());

        // a restart reads the stored sound setting again
        WhatsInTheFoto.SOUND_ENABLED = true;
        app.onCreate();
        assertFalse(WhatsInTheFoto.SOUND_ENABLED);
    }

    @Test
    public void mainSchedulesThreeAlarmsAndCancelsSwitchedOffOnes() {
        // now is taken before setup, so the earliest allowed trigger time lies one minute before
        // it.
        long now = System.currentTimeMillis();
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        assertEquals("[BonusPuzzleReceiver, EventGiftReceiver, LetterReceiver]", scheduled());
        main.pause().stop().restart().start().resume(); // left for Quiz and shown again
        // scheduled collects names into a set, so this shows each receiver still has an alarm
        // after the restart, but it would not reveal a duplicate.
        assertEquals("[BonusPuzzleReceiver, EventGiftReceiver, LetterReceiver]", scheduled());
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // Each trigger falls in the evening window from 18:00 up to 21:00 local time, less
            // than two days ahead, and repeats once a day.
            assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 18 && at.get(Calendar.HOUR_OF_DAY) < 21);
            assertTrue(alarm.getTriggerAtMs() > now - 60000 && alarm.getTriggerAtMs() < now + 2 * Main.ONE_DAY_IN_MILLISECONDS);
            assertEquals(Main.ONE_DAY_IN_MILLISECONDS, alarm.getIntervalMs());
        }

        app.setHintNotificationEnabled(false);
        // Main rereads the switches on resume and cancels the alarm of any switch that is off: the
        // hint switch governs LetterReceiver and the bonus switch governs BonusPuzzleReceiver.
        main.pause().resume();
        assertEquals("[BonusPuzzleReceiver, EventGiftReceiver]", scheduled());
        app.setBonusNotificationEnabled(false);
        main.pause().resume();
        // EventGiftReceiver has no switch and stays scheduled whatever the others say.
        assertEquals("[EventGiftReceiver]", scheduled());
        app.setHintNotificationEnabled(true);
        app.setBonusNotificationEnabled(true);
        main.pause().resume();
        assertEquals("[BonusPuzzleReceiver, EventGiftReceiver, LetterReceiver]", scheduled());
    }

    @Test
    public void settingOffFromTheStartSchedulesNoAlarmForIt() {
        // A switch that is already off at Main's first start keeps that alarm out from the
        // beginning.
        app.setBonusNotificationEnabled(false);
        Robolectric.buildActivity(Main.class).setup();
        assertEquals("[EventGiftReceiver, LetterReceiver]", scheduled());
    }

    @Test
    public void letterHintGivesNextLetterCountedAndSaved() {
        GameStateAdapter gsa = GameStateAdapter.getInstance(app);
        // The hint interval starts at one day and grows to two once a hint has been produced.
        assertEquals(1, gsa.getNotificationIntervalInDays());
        receive(new LetterReceiver());
        // The first hint for the first word shows one letter, S, and saves both the per-word count
        // and the total count.
        assertEquals(app.getString(R.string.notificationHint, "S"), text(1));
        GameState saved = GameState.deserialize(app, new GameStateStorage(app));
        assertEquals(1, saved.getCountNotificationsCurrentWord());
        assertEquals(1, saved.getCountProducedNotifications());
        assertEquals(2, gsa.getNotificationIntervalInDays());
    }

    @Test
    public void letterHintStopsAtWordLengthAndWhenOffOrNoPuzzleLeft() {
        // Five hints are received for a three-letter word, so the text stops at SUN and only 3
        // hints are counted; the last two add nothing.
        for (int i = 0; i < 5; i++) {
            receive(new LetterReceiver());
        }
        assertEquals(app.getString(R.string.notificationHint, "SUN"), text(1));
        assertEquals(3, GameState.deserialize(app, new GameStateStorage(app)).getCountProducedNotifications());

        // solving the word starts its hints again
        GameStateAdapter gsa = GameStateAdapter.getInstance(app);
        gsa.markPuzzleAsSolved(1);
        app.setHintNotificationEnabled(false);
        nm.cancelAll();
        receive(new LetterReceiver());
        // cancelAll removed the earlier notifications, so a size of 0 means nothing was posted
        // while the hint switch was off.
        assertEquals(0, shadowOf(nm).size());
        app.setHintNotificationEnabled(true);
        receive(new LetterReceiver());
        // The per-word count restarts with the new word, so a single letter, T, is shown again
        // under id 1.
        assertEquals(app.getString(R.string.notificationHint, "T"), text(1));

        // Puzzles are solved level by level until none is left; LetterReceiver then has no word to
        // hint and posts nothing.
        while (gsa.hasUnsolvedPhotos()) {
            gsa.markPuzzleAsSolved(gsa.getLevel());
        }
        nm.cancelAll();
        receive(new LetterReceiver());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void bonusNotificationOnlyFromLevel10WhenOnAndAvailable() {
        // Below level 10 nothing is posted; AppStartTest.reachLevel moves the saved game to level
        // 10.
        receive(new BonusPuzzleReceiver());
        assertEquals(0, shadowOf(nm).size());
        AppStartTest.reachLevel(10);
        receive(new BonusPuzzleReceiver());
        assertEquals(app.getString(R.string.notificationBonus), text(2));
        nm.cancelAll();
        app.setBonusNotificationEnabled(false);
        receive(new BonusPuzzleReceiver());
        assertEquals(0, shadowOf(nm).size());
        app.setBonusNotificationEnabled(true);
        // The private isDailyChallengeAvailable flag is forced false to show that a missing daily
        // challenge also suppresses the notification, even at level 10 with the switch on.
        ReflectionHelpers.setField(app, "isDailyChallengeAvailable", false);
        receive(new BonusPuzzleReceiver());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void giftAddsSavedCoinsAndTellsIt() {
        receive(new EventGiftReceiver());
        // The gift adds GIFT_COINS to the starting coins and saves them, then names the amount in
        // its notification.
        int coins = GameState.START_COINS + EventGiftReceiver.GIFT_COINS;
        assertEquals(coins, GameState.deserialize(app, new GameStateStorage(app)).getCoins());
        assertEquals(app.getString(R.string.notificationGift, EventGiftReceiver.GIFT_COINS), text(3));
    }

    @Test
    public void alarmsPostNotificationsThatOpenTheApp() throws Exception {
        // Level 10 is needed so the bonus receiver also posts, giving three notifications from
        // three alarms.
        AppStartTest.reachLevel(10);
        Robolectric.buildActivity(Main.class).setup();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // delivered to the receiver that the manifest declares
            alarms.fireAlarm(alarm);
        }
        // Fired alarms deliver their broadcasts through the looper, so it is idled before the
        // notifications are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shadowOf(nm).size());
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Sending each content intent must start Splash, so every notification opens the app
            // at its start screen.
            n.contentIntent.send();
            Intent started = shadowOf((Application) app).getNextStartedActivity();
            assertEquals(Splash.class.getName(), started.getComponent().getClassName());
        }
    }

    private void receive(BroadcastReceiver receiver) {
        // Calls onReceive directly with an explicit intent for that receiver, skipping alarm
        // delivery.
        receiver.onReceive(app, new Intent(app, receiver.getClass()));
    }

    private String text(int id) {
        // Fails when no notification with that id is posted; otherwise it returns the
        // notification's main text.
        Notification n = shadowOf(nm).getNotification(id);
        assertNotNull(n);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String scheduled() {
        TreeSet<String> names = new TreeSet<String>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The greedy pattern drops everything up to the last dot, so
            // de.raltatia.whatsinthefoto.adapter.LetterReceiver becomes LetterReceiver; the sorted
            // set gives a stable order to compare.
            names.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        return names.toString();
    }
}
