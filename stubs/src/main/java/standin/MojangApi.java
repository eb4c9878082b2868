/*
 * Stand-in for Mojang's profile API, an HTTP server on this machine's loopback address (a free
 * port): /users/profiles/minecraft/<name> answers the account's id and name (any case; 404 for an
 * unknown name) and /session/minecraft/profile/<id> its textures property with value and
 * signature, none for an account without one. The accounts come from accounts.yml.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.yaml.snakeyaml.Yaml;

public final class MojangApi {
	private final List<Map<String, String>> accounts = new Yaml().load(MojangApi.class.getResourceAsStream("accounts.yml"));
	private final HttpServer http;
	/** http://<loopback>:<port>, the base of both endpoints. */
	public final String url;

	public MojangApi() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/users/profiles/minecraft/", exchange -> answer(exchange, "name", account -> {
			JsonObject body = new JsonObject();
			body.addProperty("id", account.get("id"));
			body.addProperty("name", account.get("name"));
			return body;
		}));
		http.createContext("/session/minecraft/profile/", exchange -> answer(exchange, "id", account -> {
			JsonObject body = new JsonObject();
			body.addProperty("id", account.get("id"));
			body.addProperty("name", account.get("name"));
			JsonArray properties = new JsonArray();
			if (account.get("value") != null) {
				JsonObject textures = new JsonObject();
				textures.addProperty("name", "textures");
				textures.addProperty("value", account.get("value"));
				textures.addProperty("signature", account.get("signature"));
				properties.add(textures);
			}
			body.add("properties", properties);
			return body;
		}));
		http.start();
		url = "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
	}

	/** Finds the account whose field equals the last path segment, and sends its body or 404. */
	private void answer(HttpExchange exchange, String field, Function<Map<String, String>, JsonObject> body)
			throws IOException {
		String path = exchange.getRequestURI().getPath();
		String key = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> account = accounts.stream().filter(a -> a.get(field).equalsIgnoreCase(key))
				.findFirst().orElse(null);
		if (account == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] bytes = body.apply(account).toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
		}
		exchange.close();
	}

	public void stop() { http.stop(0); }
}
