// Stand-in for the cross-promotion library's user info.
package com.seltarex.cps;

public class CpsUserInfo {
	public final boolean isPremium;

	public CpsUserInfo(String userId, boolean isPremium) {
		this.isPremium = isPremium;
	}
}
