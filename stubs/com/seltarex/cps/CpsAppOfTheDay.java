// Stand-in for the cross-promotion library's app of the day: nothing cached, every load fails;
// records its calls.
package com.seltarex.cps;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class CpsAppOfTheDay {
	public static final List<String> calls = new ArrayList<String>();

	public interface Listener {
		void onSuccess();

		void onFail();
	}

	public CpsAppOfTheDay(Activity activity) {
	}

	public boolean showIfCached() {
		calls.add("showIfCached");
		return false;
	}

	public void loadIntoCache() {
		calls.add("loadIntoCache");
	}

	public void loadIntoCache(Listener listener) {
		calls.add("loadIntoCache");
		listener.onFail();
	}
}
