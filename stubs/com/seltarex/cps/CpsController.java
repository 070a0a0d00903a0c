// Stand-in for the cross-promotion library's controller; keeps the configuration and user info.
package com.seltarex.cps;

public class CpsController {
	private static final CpsController instance = new CpsController();
	private static boolean initialized;
	public static CpsConfiguration configuration;
	public static CpsUserInfo userInfo;

	public static void init(CpsConfiguration configuration) {
		CpsController.configuration = configuration;
		initialized = true;
	}

	public static CpsController getInstance() {
		return instance;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public void setUserInfo(CpsUserInfo userInfo) {
		CpsController.userInfo = userInfo;
	}
}
