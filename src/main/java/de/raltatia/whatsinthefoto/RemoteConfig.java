/*
 * Fetches a map from language code to config entries on a background thread, then picks an entry
 * for a locale and level. getConfig reads the locale's language list first. It falls back to the
 * "default" list only when the language has no list, or no entry at or below the level.
 */
package de.raltatia.whatsinthefoto;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltarex.logging.GLog;

import de.raltatia.whatsinthefoto.adapter.BonusPuzzleCountdown;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * Ad settings from the game server, GET <whatsinthefoto.server>/config.json:
 * {"default": [{"minLevel": 0, "adInterstitialEnabled": true, "adInterstitialInterval": 3,
 *   "adInterstitialSessionLevelOffset": 3, "premiumInterstitialPercent": 0}, {"minLevel": 50, ...}],
 *  "<language>": [...]}
 * The entry with the highest minLevel not above the level wins, from the language's list, else
 * from "default"; missing fields keep the built-in defaults, which apply until loaded.
 */
public class RemoteConfig {
	private static final String TAG = "RemoteConfig";
	private static final ConfigData DEFAULTS = new ConfigData();

	private volatile Map<String, ConfigData[]> data;

	public void load() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(BonusPuzzleCountdown.getServerUrl() + "/config.json");
					Reader reader = new InputStreamReader(url.openStream(), "UTF-8");
					try {
						data = new Gson().fromJson(reader, new TypeToken<Map<String, ConfigData[]>>() {}.getType());
					} finally {
						reader.close();
					}
				} catch (Exception e) {
					// Any failure, network or parse, is only logged; data keeps its earlier value,
					// which is null on a first load.
					GLog.e(TAG, "config not loaded", e);
				}
			}
		}).start();
	}

	public boolean isLoaded() {
		return data != null;
	}

	public ConfigData getConfig(Locale locale, int level) {
		// Reads the volatile field once, so both lookups use the same map even if load replaces it
		// meanwhile.
		final Map<String, ConfigData[]> loaded = data;
		ConfigData config = null;
		if (loaded != null) {
			config = pick(loaded.get(locale.getLanguage()), level);
			if (config == null)
				config = pick(loaded.get("default"), level);
		}
		return config != null ? config : DEFAULTS;
	}

	/**
	 * Keeps the entry with the largest minLevel not above level; on equal minLevel the later entry
	 * wins because of >=. Example: with entries at 0 and 50, level 30 picks 0 and level 50 picks
	 * 50; null comes back only when every entry is above the level or the list is missing.
	 */
	private static ConfigData pick(ConfigData[] entries, int level) {
		ConfigData result = null;
		if (entries != null)
			for (ConfigData entry : entries)
				if (entry.minLevel <= level && (result == null || entry.minLevel >= result.minLevel))
					result = entry;
		return result;
	}

	public static class ConfigData {
		private int minLevel = 0;
		private boolean adInterstitialEnabled = true;
		private int adInterstitialInterval = 3;
		private int adInterstitialSessionLevelOffset = 3;
		private int premiumInterstitialPercent = 0;

		public boolean isAdInterstitialEnabled() {
			return adInterstitialEnabled;
		}

		public int getAdInterstitialInterval() {
			return adInterstitialInterval;
		}

		public int getAdInterstitialSessionLevelOffset() {
			return adInterstitialSessionLevelOffset;
		}

		public int getPremiumInterstitialPercent() {
			return premiumInterstitialPercent;
		}
	}
}
