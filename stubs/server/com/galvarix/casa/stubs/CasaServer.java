/*
 * Stand-in for the CASA server, the app's backend, which cannot be had here: a small HTTP server
 * for the three calls the app makes, keeping real state. An account is signed up with the code
 * that the sign-in stand-in hands out (an unsigned JWT whose payload names the account); a user
 * is verified only once signed up; thermostat tokens are issued only to signed-up users.
 *
 * Run: java stubs/server/com/galvarix/casa/stubs/CasaServer.java PORT
 */
package com.galvarix.casa.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CasaServer {
	private static final Pattern EMAIL = Pattern.compile("\"email\"\\s*:\\s*\"([^\"]+)\"");

	/** account name -> the access token given at sign-up */
	private final Map<String, String> accounts = new ConcurrentHashMap<>();
	private final HttpServer server;

	public CasaServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mobile/account/sign_up/", this::signUp);
		server.createContext("/mobile/account/verify_user/", this::verifyUser);
		server.createContext("/mobile/token/create_token/", this::createToken);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
	}

	private void signUp(HttpExchange exchange) throws IOException {
		String account = accountOf(form(exchange).get("code"));
		if (!"POST".equals(exchange.getRequestMethod()) || account == null) {
			answer(exchange, 400, "{\"error\": \"a valid code is needed\"}");
			return;
		}
		String accessToken = UUID.randomUUID().toString();
		accounts.put(account, accessToken);
		answer(exchange, 200, "{\"token\": {\"access_token\": \"" + accessToken + "\"}}");
	}

	private void verifyUser(HttpExchange exchange) throws IOException {
		String account = accountOf(bearer(exchange));
		answer(exchange, 200, "{\"status\": " + (account != null && accounts.containsKey(account) ? 1 : 0) + "}");
	}

	private void createToken(HttpExchange exchange) throws IOException {
		String account = accountOf(bearer(exchange));
		String bssid = form(exchange).get("bssid");
		if (account == null || !accounts.containsKey(account)) {
			answer(exchange, 403, "{\"error\": \"not signed up\"}");
		} else if (!"POST".equals(exchange.getRequestMethod()) || bssid == null || bssid.isEmpty()) {
			answer(exchange, 400, "{\"error\": \"a bssid is needed\"}");
		} else {
			answer(exchange, 200, "{\"token\": \"" + UUID.randomUUID() + "\"}");
		}
	}

	/** The account that a token of the sign-in stand-in names, or null when it names none. */
	private static String accountOf(String jwt) {
		String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
		if (parts.length < 2) {
			return null;
		}
		try {
			Matcher m = EMAIL.matcher(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
			return m.find() ? m.group(1) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static String bearer(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		return header != null && header.startsWith("JWT ") ? header.substring(4) : null;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		CasaServer server = new CasaServer(Integer.parseInt(args[0]));
		System.out.println("CASA server stand-in on http://127.0.0.1:" + server.getPort());
	}
}
