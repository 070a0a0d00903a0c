package de.raltatia.whatsinthefoto.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.raltatia.whatsinthefoto.R;

/**
 * Alarm: gives the user a gift of coins and tells it.
 */
public class EventGiftReceiver extends BroadcastReceiver {

	public static final int GIFT_COINS = 20;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		GameStateAdapter.getInstance(context).addCoins(GIFT_COINS);
		LetterReceiver.postNotification(context, 3, context.getString(R.string.notificationGift, GIFT_COINS));
	}
}
