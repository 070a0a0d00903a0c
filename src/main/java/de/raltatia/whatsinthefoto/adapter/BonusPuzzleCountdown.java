package de.raltatia.whatsinthefoto.adapter;

import com.seltarex.logging.GLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the game server for the date (yyyy-MM-dd) of the next daily challenge.
 */
public class BonusPuzzleCountdown {

	public interface BonusPuzzleDateConsumer {
		void consume(String date);
	}

	/**
	 * Base address of the game server, set by the system property whatsinthefoto.server.
	 */
	public static String getServerUrl() {
		return System.getProperty("whatsinthefoto.server", "https://bonus.quizapp.example");
	}

	/**
	 * Runs off the UI thread; the consumer gets the date, or null when there is none or the
	 * request fails, on that thread.
	 */
	public static void getNextBonusDate(final String language, final BonusPuzzleDateConsumer consumer) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String date = null;
				try {
					final HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl()
							+ "/bonuschallenges/next-" + language + ".txt").openConnection();
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
						date = reader.readLine();
						reader.close();
					}
				} catch (final Exception e) {
					GLog.d("BonusPuzzleCountdown", "", e);
				}
				consumer.consume(date == null || date.trim().length() == 0 ? null : date.trim());
			}
		}).start();
	}
}
