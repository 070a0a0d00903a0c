// Stand-in for the ad networks behind interstitials and banners: it never has an ad (no fill);
// records the format of each load.
package com.adnetwork;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AdNetwork {
	public static final List<String> loads = new ArrayList<String>();
	private final String format;

	public interface Listener {
		void onLoaded();

		void onNoFill();
	}

	public AdNetwork(Context context, String format) {
		this.format = format;
	}

	public void load(Listener listener) {
		loads.add(format);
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
