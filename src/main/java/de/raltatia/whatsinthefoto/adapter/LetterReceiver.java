/*
 * Posts a hint notification when its alarm fires, and holds the notification code that the bonus
 * and gift receivers also call. Each hint reveals one more letter of the current word, counted in
 * the game state, so repeated alarms show longer prefixes.
 */
package de.raltatia.whatsinthefoto.adapter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.raltatia.whatsinthefoto.R;
import de.raltatia.whatsinthefoto.WhatsInTheFoto;
import de.raltatia.whatsinthefoto.activity.Splash;

/**
 * Alarm: gives the next letter of the current word as a hint, with the ones given before.
 */
public class LetterReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "game";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Checked before nextHintLetters, which counts and saves a hint, so a disabled setting
		// spends no letter.
		if (!WhatsInTheFoto.getInstance().isHintNotificationEnabled()) {
			return;
		}
		final String letters = GameStateAdapter.getInstance(context).nextHintLetters();
		if (letters != null) {
			// Id 1 is for hints; the bonus receiver uses 2 and the gift receiver 3. A new hint
			// therefore replaces an older hint without hiding the others.
			postNotification(context, 1, context.getString(R.string.notificationHint, letters));
		}
	}

	/**
	 * Posts a notification under the given id; tapping it opens the app.
	 */
	static void postNotification(final Context context, final int id, final String text) {
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification.Builder builder;
		// From API 26 a notification needs a channel; creating the same channel again leaves it as
		// it is.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notificationChannel), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_launcher_hires)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, new Intent(context, Splash.class),
						Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
		manager.notify(id, builder.getNotification());
	}
}
