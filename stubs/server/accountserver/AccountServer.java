// Stand-in for the game's account server: answers the anonymous login that AccountHelper asks
// for, GET /GameAccount/api/anonymityLogin.php?&mac=…&password=…, with JSON.
// Run: java stubs/server/accountserver/AccountServer.java PORT
package accountserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {
	private static final SecureRandom random = new SecureRandom();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/GameAccount/api/anonymityLogin.php", exchange -> {
			byte[] body = login(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	/** The account is made from the mac; an empty or "null" password gets a new one. */
	static String login(Map<String, String> params) {
		String mac = params.get("mac");
		if (isBlank(mac)) {
			return "{\"code\":1,\"message\":\"no mac\"}";
		}
		String password = params.get("password");
		if (isBlank(password)) {
			password = String.format("%08x", random.nextInt());
		}
		return "{\"code\":0,\"message\":\"\",\"account\":\"guest_" + mac.replaceAll("[^0-9A-Za-z]", "").toLowerCase()
				+ "\",\"password\":\"" + password.replaceAll("[\"\\\\]", "") + "\"}";
	}

	private static boolean isBlank(String value) {
		return value == null || value.isEmpty() || value.equals("null");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		start(port);
		System.out.println("account server on http://127.0.0.1:" + port + "/GameAccount/api/anonymityLogin.php?");
	}
}
