// Stand-in for the cross-promotion library's user info.
package com.seltarex.cps;

public class CpsUserInfo {
	public CpsUserInfo(String userId, boolean isPremium) {
	}
}
