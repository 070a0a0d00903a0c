// Stand-in for the ad networks behind interstitials and banners: it never has an ad (no fill).
package com.adnetwork;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class AdNetwork {
	public interface Listener {
		void onLoaded();

		void onNoFill();
	}

	public AdNetwork(Context context, String format) {
	}

	public void load(Listener listener) {
		listener.onNoFill();
	}

	public boolean isReady() {
		return false;
	}

	public void show(Activity activity, int requestCode) {
	}

	public View getView() {
		return null;
	}
}
