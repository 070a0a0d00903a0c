// Stand-in for the cross-promotion library's configuration; keeps what is set.
package com.seltarex.cps;

import android.content.Context;

public class CpsConfiguration {
	public String appId;
	public String appSecret;
	public String language;

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public void setContext(Context context) {
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setMock(boolean mock) {
	}
}
