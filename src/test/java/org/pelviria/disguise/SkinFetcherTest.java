/* The skin lookup: how each answer of the profile API maps to a status, and what is cached. */
package org.pelviria.disguise;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class SkinFetcherTest extends HostTest {
	/**
	 * Request paths mapped to "status[ body]" answers; any other path, such as the one for
	 * Limited, gets 500, and Blank's body is a single space.
	 */
	private static final Map<String, String> ANSWERS = Map.of(
			"/users/profiles/minecraft/Gone", "404",
			"/users/profiles/minecraft/Empty", "204",
			"/users/profiles/minecraft/Blank", "200  ",
			"/users/profiles/minecraft/NoId", "200 {\"name\":\"NoId\"}",
			"/users/profiles/minecraft/Skinned", "200 {\"id\":\"s1\"}",
			"/session/minecraft/profile/s1", "200 {\"properties\":[{\"name\":\"textures\",\"value\":\"v\",\"signature\":\"g\"}]}",
			"/users/profiles/minecraft/Plain", "200 {\"id\":\"p1\"}",
			"/session/minecraft/profile/p1", "200 {\"properties\":[]}",
			"/users/profiles/minecraft/Garbled", "200 not json");
	private final AtomicInteger requests = new AtomicInteger();

	/**
	 * The fetcher answers through a callback; runUntilIdle lets the server finish its queued work
	 * so the result is set before it is read.
	 */
	private SkinFetcher.SkinResult resolve(SkinFetcher fetcher, String name) {
		AtomicReference<SkinFetcher.SkinResult> result = new AtomicReference<>();
		fetcher.resolve(name, result::set);
		console.server.runUntilIdle();
		return result.get();
	}

	@Test
	void eachAnswerMapsToFreeTakenOrUnverified() throws Exception {
		start(lookup(requests, path -> ANSWERS.getOrDefault(path, "500")), "ProtocolLib");
		SkinFetcher fetcher = new SkinFetcher(console.plugin);
		// 404, 204, a blank body and a profile without an id all count as a free name.
		for (String free : new String[] { "Gone", "Empty", "Blank", "NoId" }) {
			assertEquals(SkinFetcher.SkinResult.missing(), resolve(fetcher, free), free);
		}
		// A profile id leads to a second request for the session profile, whose textures give
		// value and signature, or nulls when there are none.
		assertEquals(SkinFetcher.SkinResult.exists("v", "g"), resolve(fetcher, "Skinned"));
		assertEquals(SkinFetcher.SkinResult.exists(null, null), resolve(fetcher, "Plain"));
		// A 500 and a body that is not JSON both give error.
		assertEquals(SkinFetcher.SkinResult.error(), resolve(fetcher, "Limited"));
		assertEquals(SkinFetcher.SkinResult.error(), resolve(fetcher, "Garbled"));

		console.plugin.getConfig().set("skin-lookup.profiles-url", "http://localhost:1/");
		// Nothing is expected to listen on port 1, so the connection fails and error replaces the
		// missing seen for Gone above.
		assertEquals(SkinFetcher.SkinResult.error(), resolve(new SkinFetcher(console.plugin), "Gone"));
	}

	@Test
	void answersAreCachedByLowerCaseNameButErrorsAreNot() throws Exception {
		start(lookup(requests, path -> ANSWERS.getOrDefault(path, "500")), "ProtocolLib");
		SkinFetcher fetcher = new SkinFetcher(console.plugin);
		resolve(fetcher, "Skinned");
		assertEquals(SkinFetcher.SkinResult.exists("v", "g"), resolve(fetcher, "SKINNED"));
		// Skinned took two requests; SKINNED is served from the cache keyed by the lower-cased
		// name.
		assertEquals(2, requests.get());
		resolve(fetcher, "Limited");
		resolve(fetcher, "Limited");
		// Each error is fetched again, one request apiece.
		assertEquals(4, requests.get());
	}
}
