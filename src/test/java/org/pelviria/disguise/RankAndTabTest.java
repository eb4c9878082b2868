/* Display ranks mirrored into LuckPerms and TAB, the audit API, and a missing disguise group. */
package org.pelviria.disguise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import me.neznamy.tab.api.TabAPI;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;

import org.junit.jupiter.api.Test;

import standin.LocalPlayer;

class RankAndTabTest extends HostTest {
	/**
	 * Alice's real group is admin, whose LuckPerms prefix is "&c[Admin] "; she may disguise and
	 * choose names but lacks pelviria.disguise.vip unless a test adds it.
	 */
	static final String ADMIN = "join Alice group.admin pelviria.incognito pelviria.disguise pelviria.disguise.name";

	/**
	 * The meta LuckPerms caches for the player's current query options, i.e. the prefix and suffix
	 * it would show now.
	 */
	static CachedMetaData luckPerms(LocalPlayer player) {
		LuckPerms api = LuckPermsProvider.get();
		return api.getUserManager().getUser(player.getUniqueId()).getCachedData()
				.getMetaData(api.getContextManager().getQueryOptions(player));
	}

	static Map<String, String> tab(LocalPlayer player) {
		// The TAB player's values map, where the plug-in's overrides appear as named entries.
		return TabAPI.getInstance().getPlayer(player.getUniqueId()).values;
	}

	@Test
	void vipRankMirrorsTheVipGroupIntoLuckPermsAndTabUntilUndisguise() throws Exception {
		start(null, "ProtocolLib", "LuckPerms", "TAB");
		run(ADMIN + " pelviria.disguise.vip", "Alice /disguise Zed vip");
		LocalPlayer alice = player("Alice");
		assertEquals(List.of("&6[VIP] ", " &6*", Map.of("color", List.of("&6"))),
				List.of(luckPerms(alice).getPrefix(), luckPerms(alice).getSuffix(), luckPerms(alice).getMeta()));
		assertEquals(Map.of("expectedProfileName", "Zed", "temporaryGroup", "vip", "customtabname", "Zed",
				"tabprefix", "&6[VIP] ", "tabsuffix", " &6*", "tagprefix", "&6[VIP] ", "tagsuffix", " &6*"), tab(alice));
		// With TAB present no "pcd_" team is made for the disguise, unlike the ProtocolLib-only
		// case.
		assertNull(console.server.getTeam("pcd_" + alice.getUniqueId().toString().replace("-", "").substring(0, 12)));

		run("Alice /undisguise");
		assertEquals("&c[Admin] ", luckPerms(alice).getPrefix());
		// Undisguise removes every override, leaving only the expected profile name.
		assertEquals(Map.of("expectedProfileName", "Alice"), tab(alice));
	}

	@Test
	void withoutVipPermissionTheRankIsDefaultAndSetDisplayRankChangesALiveDisguise() throws Exception {
		start(null, "ProtocolLib", "LuckPerms", "TAB");
		// Alice lacks the vip permission, so her disguise takes the default group and its "&7"
		// prefix.
		run(ADMIN, "join Bob pelviria.incognito pelviria.disguise.vip", "Alice /disguise Zed", "Bob /disguise");
		assertEquals("&7", luckPerms(player("Alice")).getPrefix());
		assertEquals("default", tab(player("Alice")).get("temporaryGroup"));

		// The manager is a private field of the plug-in, so reflection reaches it.
		Field field = PelviriaDisguise.class.getDeclaredField("disguises");
		field.setAccessible(true);
		DisguiseManager disguises = (DisguiseManager) field.get(console.plugin);
		// Alice, lacking pelviria.disguise.vip, keeps "&7"; Bob, holding it, switches to VIP in
		// LuckPerms, in TAB and in his stored disguise.
		disguises.setDisplayRank(player("Alice"), "vip");
		disguises.setDisplayRank(player("Bob"), "vip");
		assertEquals("&7", luckPerms(player("Alice")).getPrefix());
		assertEquals("&6[VIP] ", luckPerms(player("Bob")).getPrefix());
		assertEquals("vip", tab(player("Bob")).get("temporaryGroup"));
		assertEquals("vip", disguises.get(player("Bob").getUniqueId()).displayRank());
	}

	@Test
	void auditApiGivesTheRealAccountAndRankWhileDisguised() throws Exception {
		start(null, "ProtocolLib", "LuckPerms");
		run(ADMIN, "Alice /disguise Zed");
		LocalPlayer alice = player("Alice");
		// While disguised, the audit calls give the real name and the real prefix, apart from the
		// shown name.
		assertEquals(List.of("Zed", "Alice", "&c[Admin] ", "Zed"), List.of(alice.getName(),
				DisguiseIdentity.auditName(alice), DisguiseIdentity.auditRank(alice, "none"), DisguiseIdentity.shownAs(alice)));
		run("Alice /undisguise");
		// Once undisguised, auditRank gives its fallback "none" and shownAs gives null.
		assertEquals(List.of("Alice", "none"), List.of(DisguiseIdentity.auditName(alice), DisguiseIdentity.auditRank(alice, "none")));
		assertNull(DisguiseIdentity.shownAs(alice));
	}

	@Test
	void aDisguiseGroupMissingFromLuckPermsIsWarnedAndShowsBlank() throws Exception {
		// Maps the default display rank onto a group LuckPerms does not have.
		config("disguise-groups:\n  default: ghosts\n");
		start(null, "ProtocolLib", "LuckPerms");
		run(ADMIN, "Alice /disguise Zed");
		assertTrue(printed("WARNING [PelviriaDisguise] Disguise: LuckPerms group 'ghosts' does not exist."));
		assertEquals("", luckPerms(player("Alice")).getPrefix());
	}
}
