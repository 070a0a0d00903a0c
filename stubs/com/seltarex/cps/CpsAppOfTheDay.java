// Stand-in for the cross-promotion library's app of the day: nothing cached, every load fails.
package com.seltarex.cps;

import android.app.Activity;

public class CpsAppOfTheDay {
	public interface Listener {
		void onSuccess();

		void onFail();
	}

	public CpsAppOfTheDay(Activity activity) {
	}

	public boolean showIfCached() {
		return false;
	}

	public void loadIntoCache() {
	}

	public void loadIntoCache(Listener listener) {
		listener.onFail();
	}
}
