// Stand-in for the game's online ranking server (scores.example/online/), which cannot be had here.
// A small HTTP server: the game reaches it through the JVM's http proxy setting
// (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>). add.php decodes the score with the keys of
// the MIDlet descriptor, stores name and points in memory and answers the position; get.php answers
// the stored list, best first, as name@score@name@score...
package ranking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RankingServer implements HttpHandler {

	private static final String LOW = "12aCfE4LmNo75Aw3";
	private static final String HIGH = "qWFa*_1247iIkDcE";

	private final String buildName, buildKey, gameKey;
	private final List<String> names = new ArrayList<String>();
	private final List<Integer> points = new ArrayList<Integer>();
	private HttpServer server;

	public RankingServer(Properties descriptor) {
		buildName = descriptor.getProperty("Ranking-Build");
		buildKey = descriptor.getProperty("Ranking-Build-Key");
		gameKey = descriptor.getProperty("Ranking-Game-Key");
	}

	public void start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/online/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	static String decode(String data, String key) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i + 1 < data.length(); i += 2) {
			int n = i / 2;
			int k = key.charAt((key.charAt(n % key.length()) + n % key.length() + n) % key.length());
			int x = LOW.indexOf(data.charAt(i)) | (HIGH.indexOf(data.charAt(i + 1)) << 4);
			out.append((char) (x ^ k));
		}
		return out.toString();
	}

	static String param(String query, String name) {
		for (String pair : query.split("&"))
			if (pair.startsWith(name + "="))
				return pair.substring(name.length() + 1);
		return null;
	}

	public synchronized void handle(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String reply = null;
		if (path.endsWith("/add.php") && query != null && param(query, "d") != null) {
			String outer = decode(param(query, "d"), gameKey);
			String inner = param(outer, "d");
			if (buildName.equals(param(outer, "b")) && inner != null) {
				String score = decode(inner, buildKey);
				int p = Integer.parseInt(param(score, "p"));
				int position = 0;
				while (position < points.size() && points.get(position) >= p)
					position++;
				names.add(position, param(score, "n"));
				points.add(position, p);
				reply = String.valueOf(position + 1);
			}
		} else if (path.endsWith("/get.php") && query != null && param(query, "limit") != null) {
			StringBuffer list = new StringBuffer();
			int limit = Integer.parseInt(param(query, "limit"));
			for (int i = 0; i < names.size() && i < limit; i++)
				list.append(i == 0 ? "" : "@").append(names.get(i)).append('@').append(points.get(i));
			reply = list.toString();
		}
		byte[] body = (reply == null ? "ERROR" : reply).getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(reply == null ? 400 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Arguments: port, then the MIDlet descriptor that holds the ranking keys. */
	public static void main(String[] args) throws Exception {
		Properties descriptor = new Properties();
		descriptor.load(new FileInputStream(args.length > 1 ? args[1] : "src/main/resources/META-INF/MANIFEST.MF"));
		new RankingServer(descriptor).start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		System.out.println("ranking stand-in listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "8081"));
	}
}
