/*
 * Holds one Features object made by initialize; getInstance returns null until initialize has run.
 * The context argument is not used.
 */
package de.raltatia.whatsinthefoto.adapter;

import android.content.Context;

/**
 * Features of this flavor; cross-promotion is on.
 */
public class Features {
	private static Features instance;

	public static void initialize(Context context) {
		instance = new Features();
	}

	public static Features getInstance() {
		return instance;
	}

	public boolean isCpsEnabled() {
		return true;
	}
}
