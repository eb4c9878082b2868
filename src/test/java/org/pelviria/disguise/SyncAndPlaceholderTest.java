/* The placeholders, and the disguise relayed to and taken from the proxy with network-sync. */
package org.pelviria.disguise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.clip.placeholderapi.PlaceholderAPI;

import org.junit.jupiter.api.Test;

class SyncAndPlaceholderTest extends HostTest {
	/**
	 * Alice may choose a name and appear as VIP.
	 */
	static final String JOIN = "join Alice pelviria.incognito pelviria.disguise.name pelviria.disguise.vip";
	/**
	 * The fifth placeholder is one the expansion does not answer, so it stays as written.
	 */
	static final String PLACEHOLDERS = "%packettdisguise_name% %packettdisguise_displayname% "
			+ "%packettdisguise_realname% %packettdisguise_disguised% %packettdisguise_other%";

	@Test
	void placeholdersGiveTheShownAndTheRealName() throws Exception {
		start(null, "ProtocolLib", "PlaceholderAPI");
		run(JOIN);
		assertTrue(printed("Registered PlaceholderAPI expansion 'packettdisguise'."));
		// Taken before the disguise and compared after undisguise.
		String before = PlaceholderAPI.setPlaceholders(player("Alice"), PLACEHOLDERS);
		run("Alice /disguise Zed");
		// name and displayname give the shown name, realname the real one, disguised true.
		assertEquals("Zed Zed Alice true %packettdisguise_other%", PlaceholderAPI.setPlaceholders(player("Alice"), PLACEHOLDERS));
		run("Alice /undisguise");
		assertEquals("Alice Alice Alice false %packettdisguise_other%", before);
		assertEquals(before, PlaceholderAPI.setPlaceholders(player("Alice"), PLACEHOLDERS));
	}

	@Test
	void networkSyncSendsTheDisguiseAndTakesItBackFromTheProxyOnJoin() throws Exception {
		config("network-sync: true\n");
		start(null, "ProtocolLib");
		run(JOIN, "Alice /disguise Zed vip");
		String id = player("Alice").getUniqueId().toString();
		// The SET line holds the UUID, the shown name, two empty fields, the rank and the real
		// name, each separated by one space.
		assertTrue(printed("[proxy] received from Alice on pelviria:disguise: SET " + id + " Zed   vip Alice"));
		run("quit Alice");
		// Cleared so the checks below see only the rejoin.
		out.clear();
		run(JOIN);
		assertTrue(printed("[proxy] received from Alice on pelviria:disguise: REQUEST " + id + " Alice"));
		// The proxy answers the join's REQUEST with the stored disguise, which is applied without
		// a SET being sent back.
		assertTrue(printed("[proxy] sends to Alice: APPLY " + id + " Zed   vip"));
		assertEquals("Zed", player("Alice").getName());
		assertFalse(printed("SET"));
		run("Alice /undisguise");
		assertTrue(printed("[proxy] received from Alice on pelviria:disguise: CLEAR " + id + " Alice"));
	}

	@Test
	void proxyMessagesForAnotherPlayerOrMalformedAreRejected() throws Exception {
		config("network-sync: true\n");
		start(null, "ProtocolLib");
		run(JOIN, "join Bob");
		out.clear();
		String bob = player("Bob").getUniqueId().toString();
		// Bob's UUID in Alice's APPLY and CLEAR is rejected as a mismatch, and a bare APPLY and a
		// bad UUID as malformed; each quoted "" gives an empty field.
		run("proxy Alice APPLY " + bob + " Zed \"\" \"\"", "proxy Alice CLEAR " + bob, "proxy Alice APPLY",
				"proxy Alice APPLY not-a-uuid Zed");
		assertTrue(printed("WARNING [PelviriaDisguise] Disguise: rejected proxy APPLY with mismatched UUID."));
		assertTrue(printed("WARNING [PelviriaDisguise] Disguise: rejected proxy CLEAR with mismatched UUID."));
		assertEquals(2, out.stream().filter(line -> line.contains("rejected malformed proxy message")).count());
		assertEquals("Alice", player("Alice").getName());

		// Her own UUID is accepted, and a CLEAR without a UUID also clears.
		run("proxy Alice APPLY " + player("Alice").getUniqueId() + " Zed \"\" \"\"");
		assertEquals("Zed", player("Alice").getName());
		run("proxy Alice CLEAR");
		assertEquals("Alice", player("Alice").getName());
		// Applying or clearing at the proxy's request sends nothing back to it.
		assertFalse(printed("[proxy] received"));
	}
}
