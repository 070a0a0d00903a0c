package de.raltatia.whatsinthefoto.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.raltatia.whatsinthefoto.R;
import de.raltatia.whatsinthefoto.WhatsInTheFoto;

/**
 * Alarm: tells that a new daily challenge is there.
 */
public class BonusPuzzleReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final WhatsInTheFoto app = WhatsInTheFoto.getInstance();
		if (app.isBonusNotificationEnabled() && app.isDailyChallengeAvailable()) {
			LetterReceiver.postNotification(context, 2, context.getString(R.string.notificationBonus));
		}
	}
}
