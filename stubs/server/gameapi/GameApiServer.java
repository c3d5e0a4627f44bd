/*
 * Stand-in for the game's API server (it can't be had here): the statistics and ad endpoints and
 * the ad images of one game, over TLS on 127.0.0.1 port 443, checking what it is sent as the real one
 * would. Its key and certificate for api.example are the ones the build makes (target/gameapi.p12).
 * It prints one line a request. Start it from the project folder, as root:
 *   java stubs/server/gameapi/GameApiServer.java [style: 1 own ads (default), 3 Google ads]
 */
package gameapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each JSON request passes through reply, which parses the url-encoded form body into a map (a
 * pair with no name or no '=' is dropped, and a repeated name keeps its last value), runs
 * statistics or admob on it, and answers status 200 whatever the result. Each handler checks in
 * turn that the fields are present, that gid matches, and that sign is the MD5 of fields joined
 * with key, and returns {"s":code} at the first failure. The public fields can be read or changed
 * while it serves, and start must run before stop.
 */
public class GameApiServer {
	/** adtype, adid, mtid, image, mturl: one banner (1) and one full-page ad (2). */
	private static final String[][] ADS = {
		{"1", "11", "101", "banner.png", "http://www.example.com/banner"},
		{"2", "12", "102", "page.png", "http://www.example.com/page"}};

	/** The game it knows: GameGid and GameKey of strings.xml. */
	public volatile String gid = "17";
	public volatile String key = "hunterIG2-key";
	public volatile int style;
	public final List<String> uuids = new CopyOnWriteArrayList<>();
	/** Displays and taps logged, by "adid/status". */
	public final Map<String, Integer> counts = new ConcurrentHashMap<>();
	private HttpServer server;

	public GameApiServer(int style) {
		this.style = style;
	}

	public static void main(String[] args) throws IOException {
		new GameApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 1).start();
	}

	public void start() throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		this.server = server;
		server.createContext("/gameapi/api.gameuser.php", e -> reply(e, this::statistics));
		server.createContext("/gameapi/api.admob.php", e -> reply(e, this::admob));
		server.createContext("/gameapi/img/", this::image);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static SSLContext tls() throws IOException {
		char[] password = "gameapi".toCharArray();
		try (InputStream in = Files.newInputStream(Paths.get("target", "gameapi.p12"))) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private String statistics(Map<String, String> p) {
		if (!has(p, "ac", "uuid", "gid", "sign")) return status(1001);
		if (!gid.equals(p.get("gid"))) return status(1002);
		if (!md5(p.get("uuid") + gid + key).equals(p.get("sign"))) return status(1003);
		uuids.add(p.get("uuid"));
		return status(1000);
	}

	private String admob(Map<String, String> p) {
		String ac = p.getOrDefault("ac", "");
		if (ac.equals("3")) return gid.equals(p.get("gid")) ? "{\"s\":1000,\"d\":" + style + "}" : status(1002);
		if (ac.equals("2")) return adLog(p);
		if (!ac.equals("1") || !has(p, "gid", "adtype", "utime", "sign")) return status(1001);
		if (!gid.equals(p.get("gid"))) return status(1002);
		if (!md5(gid + p.get("utime") + p.get("adtype") + key).equals(p.get("sign"))) return status(1003);
		for (String[] ad : ADS) {
			if (ad[0].equals(p.get("adtype"))) {
				return "{\"s\":1000,\"d\":{\"adid\":" + ad[1] + ",\"mtid\":" + ad[2]
						+ ",\"mtimg\":\"https://api.example/gameapi/img/" + ad[3] + "\",\"mturl\":\"" + ad[4]
						+ "\",\"adtype\":" + ad[0] + "}}";
			}
		}
		return status(1004);
	}

	private String adLog(Map<String, String> p) {
		if (!has(p, "gid", "adid", "mtid", "status", "macid", "sign")) return status(2001);
		if (!gid.equals(p.get("gid"))) return status(2002);
		String adid = p.get("adid"), mtid = p.get("mtid"), state = p.get("status");
		if (!md5(gid + adid + mtid + p.get("macid") + key).equals(p.get("sign"))) return status(2003);
		for (String[] ad : ADS) {
			if (ad[1].equals(adid) && ad[2].equals(mtid) && (state.equals("1") || state.equals("2"))) {
				counts.merge(adid + "/" + state, 1, Integer::sum);
				return status(2000);
			}
		}
		return status(2004);
	}

	private void image(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/gameapi/img/".length());
		for (String[] ad : ADS) {
			if (ad[3].equals(name)) {
				byte[] png = Files.readAllBytes(Paths.get("stubs", "server", "img", name));
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				send(exchange, 200, png);
				return;
			}
		}
		send(exchange, 404, new byte[0]);
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, Function<Map<String, String>, String> handler) throws IOException {
		Map<String, String> params = params(exchange);
		String json = handler.apply(params);
		System.out.println("GameApiServer " + exchange.getRequestURI().getPath() + " " + params + " -> " + json);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static boolean has(Map<String, String> p, String... names) {
		for (String name : names) {
			if (p.get(name) == null) return false;
		}
		return true;
	}

	private static String status(int s) {
		return "{\"s\":" + s + "}";
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
