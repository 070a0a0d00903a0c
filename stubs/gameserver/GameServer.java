// Stand-in for the game's server: daily challenges and their photos, next challenge date, remote config, photo packages.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves on 127.0.0.1:
 * /bonuschallenges/bonusChallenges-&lt;lang&gt;.json, /&lt;lang&gt;/_&lt;id&gt;_&lt;n&gt;.jpg,
 * /bonuschallenges/next-&lt;lang&gt;.txt, /config.json, /level&lt;poolId&gt;.zip.
 */
public class GameServer {

	/** An 8x8 grey JPEG. */
	private static final byte[] JPEG = Base64.getDecoder().decode("/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAFA3PEY8MlBGQUZaVVBfeMiCeG5uePWvuZHI////////////////////////////////////////////////////wAALCAAIAAgBAREA/8QAFAABAAAAAAAAAAAAAAAAAAAAA//EABQQAQAAAAAAAAAAAAAAAAAAAAD/2gAIAQEAAD8AN//Z");
	private static final String[] WORDS = {"SUNSET", "HARBOR", "CASTLE"};
	private static final int POOL_SIZE = 25;

	/** Paths asked for, in order. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static HttpServer server;

	public static void main(String[] args) throws IOException {
		System.out.println("game server on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
	}

	/** Port 0 picks a free port; returns the port. */
	public static synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.add(exchange.getRequestURI().getPath());
				byte[] body = answer(exchange.getRequestURI().getPath());
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	static byte[] answer(String path) throws IOException {
		Matcher m;
		if (path.matches("/bonuschallenges/bonusChallenges-\\w+\\.json")) {
			StringBuilder json = new StringBuilder("[");
			for (int i = 0; i < 3; i++) {
				json.append(i > 0 ? "," : "").append("{\"id\":").append(9001 + i)
						.append(",\"solution\":\"").append(WORDS[i])
						.append("\",\"date\":\"").append(LocalDate.now().plusDays(i - 1))
						.append("\",\"copyright\":\"Photo: placeholder\"}");
			}
			return utf8(json.append("]").toString());
		}
		if (path.matches("/bonuschallenges/next-\\w+\\.txt")) {
			// A challenge starts at 18:00 each day.
			return utf8(LocalDate.now().plusDays(LocalTime.now().getHour() < 18 ? 0 : 1).toString());
		}
		if (path.matches("/\\w+/_\\d+_[1-4]\\.jpg")) {
			return JPEG;
		}
		if (path.equals("/config.json")) {
			return utf8("{\"default\":[{\"minLevel\":0,\"adInterstitialEnabled\":true,\"adInterstitialInterval\":3,"
					+ "\"adInterstitialSessionLevelOffset\":3,\"premiumInterstitialPercent\":0}],"
					+ "\"pt\":[{\"minLevel\":0,\"premiumInterstitialPercent\":10},{\"minLevel\":20,\"adInterstitialInterval\":2,\"premiumInterstitialPercent\":10}]}");
		}
		if ((m = Pattern.compile("/level(\\d+)\\.zip").matcher(path)).matches()) {
			// Photos of the puzzle ids of that pool, 25 per pool.
			int pool = Integer.parseInt(m.group(1));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			for (int id = (pool - 1) * POOL_SIZE + 1; id <= pool * POOL_SIZE; id++) {
				for (int n = 1; n <= 4; n++) {
					zip.putNextEntry(new ZipEntry("_" + id + "_" + n + ".jpg"));
					zip.write(JPEG);
				}
			}
			zip.close();
			return bytes.toByteArray();
		}
		return null;
	}

	private static byte[] utf8(String s) throws IOException {
		return s.getBytes("UTF-8");
	}
}
