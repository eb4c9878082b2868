/*
 * Looks a username up against the public Mojang API in two steps, name to account id and then id
 * to signed profile. It reduces the outcome to EXISTS, MISSING or ERROR, with an optional texture
 * value and signature. resolve answers from a lowercase-keyed in-memory cache, or runs the
 * blocking HTTP calls on an async task and delivers the result on the main thread. Cache entries
 * never expire, so a name seen as MISSING stays MISSING until the plugin is reloaded. The two base
 * URLs come from config.yml (skin-lookup), so a server or test can point them elsewhere.
 */
package org.pelviria.disguise;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Resolves a username against Mojang: whether an account exists and, if so, its signed
 * texture property. HTTP work runs asynchronously; callbacks return to the main thread.
 */
public final class SkinFetcher {

	/** Outcome of a lookup. */
	public enum Status {
		/** The name resolves to an account. Non-staff are denied. */
		EXISTS,
		/** No account for the name: it is free. */
		MISSING,
		/** Timeout / rate-limit / other status / parse failure: the name is unverified. */
		ERROR
	}

	/** A resolved lookup. {@link Status#ERROR} and {@link Status#MISSING} carry null fields. */
	public record SkinResult(Status status, String value, String signature) {
		static SkinResult missing() { return new SkinResult(Status.MISSING, null, null); }
		static SkinResult error() { return new SkinResult(Status.ERROR, null, null); }
		static SkinResult exists(String value, String signature) {
			return new SkinResult(Status.EXISTS, value, signature);
		}
	}

	private final JavaPlugin plugin;
	/**
	 * The 5-second limit covers connecting only; each request also carries the 6-second response
	 * timeout set in get.
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	/**
	 * Keyed by the lowercased name, so ABC and abc share one entry. It is written from async tasks
	 * and read on the main thread, which is why it is a concurrent map.
	 */
	private final ConcurrentHashMap<String, SkinResult> cache = new ConcurrentHashMap<>();
	private final String profilesUrl;
	private final String sessionUrl;

	public SkinFetcher(JavaPlugin plugin) {
		this.plugin = plugin;
		this.profilesUrl = plugin.getConfig().getString("skin-lookup.profiles-url",
				"https://api.mojang.com/users/profiles/minecraft/");
		this.sessionUrl = plugin.getConfig().getString("skin-lookup.session-url",
				"https://sessionserver.mojang.com/session/minecraft/profile/");
	}

	/**
	 * Resolves {@code name} and delivers the result on the main thread. The three outcomes:
	 *  - {@link Status#EXISTS}  : real account (with the signed skin texture, if any); non-staff denied.
	 *  - {@link Status#MISSING} : free; safe to fake with the default skin (null texture).
	 *  - {@link Status#ERROR}   : rate-limited / API error / timeout; the name is unverified.
	 * Non-error lookups are cached in memory; errors are never cached so a transient failure
	 * can be retried.
	 */
	public void resolve(String name, Consumer<SkinResult> callback) {
		String key = name.toLowerCase(Locale.ROOT);
		SkinResult cached = cache.get(key);
		if (cached != null) {
			// A cache hit runs the callback on the caller's thread before resolve returns, unlike
			// the async path.
			callback.accept(cached);
			return;
		}

		// The HTTP calls block, so they run asynchronously; the callback re-enters the
		// server on the main thread before touching any Bukkit state.
		Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
			SkinResult result = fetchBlocking(name);
			// Only EXISTS and MISSING are cached. Two concurrent misses for the same key both
			// fetch, and the later put wins.
			if (result.status() != Status.ERROR) cache.put(key, result);
			Bukkit.getScheduler().runTask(plugin, () -> callback.accept(result));
		});
	}

	private SkinResult fetchBlocking(String name) {
		try {
			HttpResponse<String> idResp = http.send(get(profilesUrl + name), HttpResponse.BodyHandlers.ofString());
			// 404 / 204 / empty 200 body = free. Any other non-200 means the name could not be verified.
			if (idResp.statusCode() == 404 || idResp.statusCode() == 204 || idResp.statusCode() == 200
					&& (idResp.body() == null || idResp.body().isBlank())) return SkinResult.missing();
			// Checked after the free-name cases, so 429 or 500 become ERROR, while 404, 204 or a
			// blank 200 body become MISSING.
			if (idResp.statusCode() != 200) return SkinResult.error();
			JsonObject obj = parse(idResp.body());
			// A 200 body without an id field is also treated as a free name.
			if (!obj.has("id")) return SkinResult.missing();
			String uuid = obj.get("id").getAsString();

			HttpResponse<String> texResp = http.send(
					get(sessionUrl + uuid + "?unsigned=false"),
					HttpResponse.BodyHandlers.ofString());
			// A failed profile request leaves the skin unverified; a blank profile is an account
			// without a texture.
			if (texResp.statusCode() != 200) return SkinResult.error();
			if (texResp.body() == null || texResp.body().isBlank())
				return SkinResult.exists(null, null);
			JsonObject prof = parse(texResp.body());
			JsonArray props = prof.has("properties") ? prof.getAsJsonArray("properties") : null;
			// Only the first property named textures is used. Value and signature are each null
			// when their field is absent, so EXISTS can carry a value without a signature.
			if (props != null) {
				for (JsonElement element : props) {
					JsonObject p = element.getAsJsonObject();
					if (p.has("name") && "textures".equals(p.get("name").getAsString())) {
						String value = p.has("value") ? p.get("value").getAsString() : null;
						String signature = p.has("signature") ? p.get("signature").getAsString() : null;
						return SkinResult.exists(value, signature);
					}
				}
			}
			return SkinResult.exists(null, null);
		} catch (Exception e) {
			// Network/parse failure: never assume the name is free.
			return SkinResult.error();
		}
	}

	private JsonObject parse(String json) {
		// Throws on malformed or non-object JSON; the catch in fetchBlocking turns that into
		// ERROR.
		return new JsonParser().parse(json).getAsJsonObject();
	}

	private HttpRequest get(String url) {
		return HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(6))
				.header("User-Agent", "PelviriaDisguise/skin").GET().build();
	}
}
