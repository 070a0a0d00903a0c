// Stand-in for the cross-promotion library's controller.
package com.seltarex.cps;

public class CpsController {
	private static final CpsController instance = new CpsController();
	private static boolean initialized;

	public static void init(CpsConfiguration configuration) {
		initialized = true;
	}

	public static CpsController getInstance() {
		return instance;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public void setUserInfo(CpsUserInfo userInfo) {
	}
}
