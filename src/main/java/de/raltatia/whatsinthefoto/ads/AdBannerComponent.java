/*
 * Shows a banner for non-premium players. The ad is loaded when the screen is created, and the
 * stub is inflated only once an ad arrives. When no ad fills, the stub stays uninflated and takes
 * no space.
 */
package de.raltatia.whatsinthefoto.ads;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.adnetwork.AdNetwork;
import com.seltarex.lifecycle.LifecycleActivity;
import com.seltarex.lifecycle.LifecycleComponent;
import com.seltarex.lifecycle.LifecycleState;

import de.raltatia.whatsinthefoto.WhatsInTheFoto;

/**
 * Banner ad in the given stub, inflated only when the network fills; never for premium players.
 */
public class AdBannerComponent implements LifecycleComponent {
	private final ViewStub vsBanner;
	private View banner;

	public AdBannerComponent(ViewStub vsBanner) {
		this.vsBanner = vsBanner;
	}

	@Override
	public void onActivityStateChanged(LifecycleActivity activity, LifecycleState state) {
		final boolean isPremium = WhatsInTheFoto.getInstance().isPremium();
		if (state == LifecycleState.CREATE && !isPremium) {
			final AdNetwork ad = new AdNetwork(activity, "banner");
			ad.load(new AdNetwork.Listener() {
				@Override
				public void onLoaded() {
					banner = vsBanner.inflate();
					((ViewGroup) banner).addView(ad.getView());
				}

				@Override
				public void onNoFill() {
				}
			});
		} else if (state == LifecycleState.RESUME && isPremium && banner != null) {
			// A player who became premium while the screen existed gets the banner hidden on the
			// next resume, since premium is read again on each state change.
			banner.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Never consumes a result, so it passes on to other components.
		return false;
	}
}
