package de.raltatia.whatsinthefoto.cps;

import android.app.Activity;
import android.content.Context;

import com.seltarex.cps.CpsAppOfTheDay;

/**
 * The cross-promotion app dialog. A load cancelled by cancelLoader (the game started) is not
 * shown when it arrives but by the next showCanceledCPSAppDialog.
 */
public class CPSAdapter {
	private static CPSAdapter instance;

	private Activity activity;
	private boolean loading;
	private boolean canceled;

	public static CPSAdapter getInstance() {
		return instance;
	}

	public static CPSAdapter getInstance(Context context) {
		if (instance == null)
			instance = new CPSAdapter();
		instance.activity = (Activity) context;
		return instance;
	}

	public void requestAndShowCPSAppDialog(boolean isPremium) {
		if (isPremium)
			return;
		loading = true;
		canceled = false;
		new CpsAppOfTheDay(activity).loadIntoCache(new CpsAppOfTheDay.Listener() {
			@Override
			public void onSuccess() {
				loading = false;
				if (!canceled)
					new CpsAppOfTheDay(activity).showIfCached();
			}

			@Override
			public void onFail() {
				loading = false;
				canceled = false;
			}
		});
	}

	public void cancelLoader() {
		canceled = loading;
	}

	public void showCanceledCPSAppDialog() {
		if (canceled && !loading) {
			canceled = false;
			new CpsAppOfTheDay(activity).showIfCached();
		}
	}
}
