package de.raltatia.whatsinthefoto.activity.core;

import android.content.Intent;
import android.view.View;

import com.seltarex.lifecycle.LifecycleActivity;
import com.sponsorpay.publisher.SponsorPayPublisher;

import de.raltatia.whatsinthefoto.WhatsInTheFoto;
import de.raltatia.whatsinthefoto.activity.Shop;
import de.raltatia.whatsinthefoto.adapter.GameStateAdapter;
import de.raltatia.whatsinthefoto.adapter.SoundAdapter;

/**
 * Base of every screen of the game: click sound, navigation and the application's own type.
 */
public class WhatsInTheFotoActivity extends LifecycleActivity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		SoundAdapter.getInstance(this).click();
	}

	/**
	 * A screen already on the back stack is brought back and the screens above it close, so Quiz
	 * returns to Main.
	 */
	public void openActivity(Class<?> activityClass) {
		startActivity(new Intent(this, activityClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	public void goToShop() {
		openActivity(Shop.class);
	}

	/**
	 * Asks SponsorPay for coins earned in the offer wall; they are added to the game state.
	 */
	public void requestSponsorPayCoins() {
		final WhatsInTheFoto app = getApplicationContext();
		if (app.isSponsorPayEnabled()) {
			SponsorPayPublisher.requestNewCoins(this, new SponsorPayPublisher.CoinsListener() {
				@Override
				public void onCoinsReceived(int coins) {
					GameStateAdapter.getInstance(WhatsInTheFotoActivity.this).addCoins(coins);
				}
			});
		}
	}

	@Override
	public WhatsInTheFoto getApplicationContext() {
		return (WhatsInTheFoto) super.getApplicationContext();
	}
}
