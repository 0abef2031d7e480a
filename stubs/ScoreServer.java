// Stand-in for the game's score server at www.examplegames.example, which can't be had here.
// It keeps the submitted scores in memory and answers the two requests the game sends. The
// game reaches it through the JVM's proxy settings, -Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=PORT. Start it with: java stubs/ScoreServer.java PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ScoreServer {
	// Each entry is game, series, name, score, email, country
	private final List<String[]> entries = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		ScoreServer scores = new ScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/backend/scoresubmission.asp", scores::submit);
		server.createContext("/backend/globalhighscore.asp", scores::top);
		server.start();
		System.out.println("ScoreServer listening on 127.0.0.1:" + args[0]);
	}

	// Records the entry: game, name, score, series, email and country
	private void submit(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseQuery(exchange);
		try {
			Integer.parseInt(query.get("score"));
		} catch (NumberFormatException ex) {
			respond(exchange, 400, "score must be a number");
			return;
		}
		synchronized (this.entries) {
			this.entries.add(new String[] { query.get("game"), query.get("series"), query.get("name"),
					query.get("score"), query.get("email"), query.get("country") });
		}
		respond(exchange, 200, "OK");
	}

	// Answers the game's and series' best top entries, highest first, as name~~score~~ each
	private void top(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseQuery(exchange);
		int top = Integer.parseInt(query.getOrDefault("top", "10"));
		List<String[]> found = new ArrayList<>();
		synchronized (this.entries) {
			for (String[] entry : this.entries) {
				if (Objects.equals(entry[0], query.get("game")) && Objects.equals(entry[1], query.get("series"))) {
					found.add(entry);
				}
			}
		}
		found.sort((a, b) -> Integer.parseInt(b[3]) - Integer.parseInt(a[3]));
		StringBuilder body = new StringBuilder();
		for (int idx = 0; idx < found.size() && idx < top; ++idx) {
			body.append(found.get(idx)[2]).append("~~").append(found.get(idx)[3]).append("~~");
		}
		respond(exchange, 200, body.toString());
	}

	private static Map<String, String> parseQuery(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void respond(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
