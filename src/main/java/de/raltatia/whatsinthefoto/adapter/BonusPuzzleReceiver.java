package de.raltatia.whatsinthefoto.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.raltatia.whatsinthefoto.R;
import de.raltatia.whatsinthefoto.WhatsInTheFoto;

/**
 * Alarm: tells that a new daily challenge is there, from level 10 on as Main offers it.
 */
public class BonusPuzzleReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final WhatsInTheFoto app = WhatsInTheFoto.getInstance();
		if (app.isBonusNotificationEnabled() && app.isDailyChallengeAvailable()
				&& GameStateAdapter.getInstance(context).getLevel() >= 10) {
			LetterReceiver.postNotification(context, 2, context.getString(R.string.notificationBonus));
		}
	}
}
