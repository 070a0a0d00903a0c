// Stand-in for the cross-promotion library's configuration.
package com.seltarex.cps;

import android.content.Context;

public class CpsConfiguration {
	public void setAppId(String appId) {
	}

	public void setAppSecret(String appSecret) {
	}

	public void setContext(Context context) {
	}

	public void setLanguage(String language) {
	}

	public void setMock(boolean mock) {
	}
}
