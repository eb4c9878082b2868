/*
 * The start, command, persistence and tab-list jobs on the stand-in server, as the console host
 * runs them, and the permission, rank and re-roll rules they rest on.
 */
package org.pelviria.disguise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedRemoteChatSessionData;
import com.comphenix.protocol.wrappers.WrappedSignedProperty;
import com.destroystokyo.paper.profile.ProfileProperty;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.LocalPlayer;

/**
 * Each test starts a fresh host in its own temporary root through HostTest, drives it with console
 * lines such as "join Alice <permissions>" or "Alice /disguise Zed", and checks the printed lines,
 * the players' profiles and the files under plugins/PelviriaDisguise.
 */
class DisguiseJobsTest extends HostTest {
	/**
	 * A player with these may disguise and choose a name: without pelviria.incognito the command
	 * is refused, and without pelviria.disguise.name a chosen name is replaced by a random roll.
	 */
	static final String CHOOSER = "pelviria.incognito pelviria.disguise.name";
	/**
	 * With pelviria.disguise, a name that belongs to an existing account can be taken along with
	 * its signed skin; with CHOOSER alone such a name is refused as "That player exists".
	 */
	static final String STAFF = CHOOSER + " pelviria.disguise";
	/**
	 * Two capitalised words and two digits; with the pools sly/odd and fox, a roll gives names
	 * such as "SlyFox07" or "OddFox42".
	 */
	static final String RANDOM_NAME = "[A-Z][a-z]+[A-Z][a-z]+\\d\\d";

	/**
	 * orElseThrow fails the test when the profile has no textures property, so a null signature in
	 * the asserts means an unsigned skin, not a missing one.
	 */
	static ProfileProperty textures(LocalPlayer player) {
		return player.getPlayerProfile().getProperties().stream().filter(p -> p.getName().equals("textures"))
				.findFirst().orElseThrow();
	}

	/**
	 * The entry is looked up by the player's UUID, so it is found whatever name it shows; null
	 * when the viewer has none.
	 */
	static PlayerInfoData seenBy(LocalPlayer viewer, LocalPlayer player) {
		return viewer.tabList.get(player.getUniqueId());
	}

	@Test
	void startWritesConfigAndBindsCommands() throws Exception {
		// A null lookup URL keeps the host's own skin lookup, and only ProtocolLib is loaded, so
		// the plug-in reports LuckPerms as missing.
		start(null, "ProtocolLib");
		// Alice holds no permission and is not disguised, yet /undisguise still answers, which
		// shows the command is bound.
		run("join Alice", "Alice /undisguise");
		assertTrue(printed("PelviriaDisguise enabled."));
		assertTrue(printed("LuckPerms not found"));
		assertTrue(new File(root, "plugins/PelviriaDisguise/config.yml").isFile());
		assertTrue(printed("[to Alice] Disguise disabled."));
	}

	@Test
	void withoutProtocolLibThePluginDisablesItself() throws Exception {
		start(null);
		assertTrue(printed("SEVERE [PelviriaDisguise] ProtocolLib is required but not present."));
		assertFalse(console.server.isPluginEnabled("PelviriaDisguise"));
	}

	@Test
	void randomDisguiseRollsFromTheConfiguredPoolsAndIsNotSaved() throws Exception {
		// Written before start so the pools are read on enable; the lower-case words come out
		// capitalised, as the pattern below expects.
		config("random-name:\n  first-words: [sly, odd]\n  second-words: [fox]\n");
		start(null, "ProtocolLib");
		// Alice has only pelviria.incognito and gives no name, so she rolls from the pools.
		run("join Alice pelviria.incognito", "Alice /disguise");
		assertTrue(player("Alice").getName().matches("(Sly|Odd)Fox\\d\\d"), player("Alice").getName());
		assertTrue(printed("(random)"));
		// The disguised flag is saved under her UUID but the rolled name is not, so a rejoin rolls
		// again instead of restoring it.
		YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(root, "plugins/PelviriaDisguise/disguises.yml"));
		assertTrue(saved.getBoolean(player("Alice").getUniqueId() + ".disguised", false));
		assertNull(saved.getString(player("Alice").getUniqueId() + ".name", null));
	}

	@Test
	void nonStaffTakeOnlyAFreeValidNameAndWithoutTheNamePermissionRoll() throws Exception {
		start(null, "ProtocolLib");
		// Marlow is an existing account, which CHOOSER may not take, and "bad-name!" fails the
		// username check; both leave Alice's real name.
		run("join Alice " + CHOOSER, "join Bob", "Alice /disguise Marlow", "Alice /disguise bad-name!");
		assertTrue(printed("[to Alice] That player exists"));
		assertTrue(printed("[to Alice] That's not a valid username"));
		assertEquals("Alice", player("Alice").getName());
		// A free name gets a textures property without a signature, since there is no account
		// whose signed skin could be copied.
		run("Alice /disguise Zed");
		assertEquals("Zed", player("Alice").getName());
		assertNull(textures(player("Alice")).getSignature());
		assertEquals("Zed", seenBy(player("Bob"), player("Alice")).getProfile().getName());
		// Carol lacks pelviria.disguise.name, so the name she asks for is ignored and a random
		// disguise is rolled.
		run("join Carol pelviria.incognito", "Carol /disguise Zed");
		assertTrue(printed("[to Carol] You can't pick a name - rolling a random disguise instead."));
		assertTrue(player("Carol").getName().matches(RANDOM_NAME));
	}

	@Test
	void staffTakeAnExistingAccountWithItsSignedSkin() throws Exception {
		start(null, "ProtocolLib");
		run("join Alice " + STAFF, "Alice /disguise Marlow");
		assertEquals("Marlow", player("Alice").getName());
		assertNotNull(textures(player("Alice")).getSignature());
		// Bare exists but has no usable signed skin: the name is still taken and the textures stay
		// unsigned.
		run("Alice /disguise Bare");
		assertTrue(printed("That account has no usable signed skin texture; using the default skin."));
		assertEquals("Bare", player("Alice").getName());
		assertNull(textures(player("Alice")).getSignature());
	}

	@Test
	void failedLookupsRefuseAChosenNameAndStopRandomRollsAfterEight() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		// Every request to this lookup server gets status 500 and is counted.
		start(lookup(requests, path -> "500"), "ProtocolLib");
		// The chosen name cannot be checked, so it is refused rather than taken unverified.
		run("join Alice " + CHOOSER, "Alice /disguise Zed");
		assertTrue(printed("[to Alice] Couldn't verify that name right now, try again."));
		assertEquals("Alice", player("Alice").getName());
		run("Alice /disguise");
		// One request for Zed plus eight for the roll: each candidate's check fails, checking
		// stops after the eighth, and Alice still ends with a random-pattern name.
		assertEquals(1 + 8, requests.get());
		assertTrue(player("Alice").getName().matches(RANDOM_NAME));
	}

	@Test
	void commandChecksAnswerEachSender() throws Exception {
		start(null, "ProtocolLib");
		// The console is not a player, Bob lacks pelviria.incognito, and three arguments exceed
		// the usage of at most a name and a rank.
		run("join Bob", "join Alice pelviria.incognito", "console /disguise", "Bob /disguise", "Alice /disguise a b c");
		assertTrue(printed("[to console] Only players can use this command."));
		assertTrue(printed("[to Bob] You don't have permission to disguise."));
		assertTrue(printed("[to Alice] Usage: /disguise [name] [default|vip]"));
	}

	@Test
	void aBadOrForbiddenRankStopsTheCommand() throws Exception {
		start(null, "ProtocolLib");
		// "gold" is not a rank, and vip needs pelviria.disguise.vip, which CHOOSER lacks; either
		// error stops the command before the name changes.
		run("join Alice " + CHOOSER, "Alice /disguise Zed gold", "Alice /disguise Zed vip");
		assertTrue(printed("[to Alice] Rank must be default or vip."));
		assertTrue(printed("[to Alice] You need pelviria.disguise.vip to appear as VIP."));
		assertEquals("Alice", player("Alice").getName());
	}

	@Test
	void undisguiseRestoresTheRealIdentityAndDropsTheNeutralTeam() throws Exception {
		start(null, "ProtocolLib");
		run("join Alice " + CHOOSER, "join Bob", "Alice /disguise Zed");
		// "pcd_" plus the first 12 hex digits of the dash-free UUID: 0f1e2d3c-4b5a-... gives
		// "pcd_0f1e2d3c4b5a"; its one entry is the shown name.
		String team = "pcd_" + player("Alice").getUniqueId().toString().replace("-", "").substring(0, 12);
		assertEquals(Set.of("Zed"), console.server.getTeam(team).getEntries());
		run("Alice /undisguise");
		LocalPlayer alice = player("Alice");
		assertEquals(List.of("Alice", "Alice", "Alice"), List.of(alice.getName(), alice.getDisplayName(), alice.getPlayerListName()));
		// The team is removed, not just emptied.
		assertNull(console.server.getTeam(team));
		assertEquals("Alice", seenBy(player("Bob"), alice).getProfile().getName());
		assertTrue(printed("cleared shownAs=Zed"));
	}

	@Test
	void rankCompletionOffersVipOnlyWithItsPermission() throws Exception {
		start(null, "ProtocolLib");
		// The trailing space asks for the rank with an empty prefix; Bob lacks
		// pelviria.disguise.vip and gets only default, and "V" matches vip regardless of case.
		run("join Alice pelviria.disguise.vip", "join Bob", "Alice complete /disguise Zed ", "Bob complete /disguise Zed ",
				"Alice complete /disguise Zed V");
		assertEquals(List.of("completions: [default, vip]", "completions: [default]", "completions: [vip]"),
				out.stream().filter(line -> line.startsWith("completions")).toList());
	}

	@Test
	void rejoinBringsBackTheSavedNameOrRollsAFreshOne() throws Exception {
		start(null, "ProtocolLib");
		run("join Alice " + CHOOSER, "Alice /disguise Zed", "quit Alice");
		// After quit the in-memory disguise is gone; the test takes Alice's id to be the
		// offline-mode UUID made from "OfflinePlayer:Alice".
		assertNull(DisguiseIdentity.shownAs(UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes())));
		// Alice's saved name comes back on rejoin; Bob's rolled name was not saved, so his rejoin
		// rolls a fresh one.
		run("join Alice " + CHOOSER, "join Bob pelviria.incognito", "Bob /disguise", "quit Bob", "join Bob pelviria.incognito");
		assertEquals("Zed", player("Alice").getName());
		assertTrue(player("Bob").getName().matches(RANDOM_NAME));
		// One "(random)" line for Bob's first roll and one for the roll on his rejoin.
		assertEquals(2, out.stream().filter(line -> line.contains("(random)")).count());
	}

	@Test
	void viewersSeeTheFakeProfileAndOutgoingPlayerInfoIsRewrittenAndMasked() throws Exception {
		start(null, "ProtocolLib");
		run("join Alice " + STAFF, "join Bob", "Alice /disguise Marlow");
		LocalPlayer alice = player("Alice");
		LocalPlayer bob = player("Bob");
		assertEquals("Marlow", seenBy(bob, alice).getProfile().getName());

		// The packet carries Alice's real name and no skin; the asserts below expect the plug-in
		// to rewrite it on its way to Bob.
		sendRealProfile(alice, bob);
		// After the rewrite the entry shows Marlow with the textures value of Alice's current
		// profile, and the display name keeps "[Admin] " with the real name swapped out.
		WrappedSignedProperty skin = seenBy(bob, alice).getProfile().getProperties().get("textures").iterator().next();
		assertEquals("Marlow", seenBy(bob, alice).getProfile().getName());
		assertEquals(textures(alice).getValue(), skin.getValue());
		assertEquals("{\"text\":\"[Admin] Marlow\"}", seenBy(bob, alice).getDisplayName().getJson());

		// Zed is free, so the rewritten entry gets a skin value without a signature.
		run("Alice /disguise Zed");
		sendRealProfile(alice, bob);
		skin = seenBy(bob, alice).getProfile().getProperties().get("textures").iterator().next();
		assertNotNull(skin.getValue());
		assertNull(skin.getSignature());
	}

	/** Sends the viewer a PLAYER_INFO with the player's real name, no skin and "[Admin] <real name>" shown. */
	static void sendRealProfile(LocalPlayer player, LocalPlayer viewer) {
		UUID id = player.getUniqueId();
		PacketContainer packet = new PacketContainer(PacketType.Play.Server.PLAYER_INFO);
		// Only ADD_PLAYER is set; the entry has the real UUID, latency 0, listed, a profile
		// without properties and no chat session.
		packet.getPlayerInfoActions().write(0, EnumSet.of(EnumWrappers.PlayerInfoAction.ADD_PLAYER));
		packet.getPlayerInfoDataLists().write(0, List.of(new PlayerInfoData(id, 0, true,
				EnumWrappers.NativeGameMode.SURVIVAL, new WrappedGameProfile(id, player.realName),
				WrappedChatComponent.fromText("[Admin] " + player.realName), (WrappedRemoteChatSessionData) null)));
		// Going through the protocol manager lets the plug-in's sending listener see the packet
		// before it reaches the viewer's tab list.
		ProtocolLibrary.getProtocolManager().sendServerPacket(viewer, packet);
	}

	@Test
	void stopForgetsEveryDisguise() throws Exception {
		start(null, "ProtocolLib");
		run("join Alice " + CHOOSER, "Alice /disguise Zed");
		UUID id = player("Alice").getUniqueId();
		assertEquals("Zed", DisguiseIdentity.shownAs(id));
		// Stopping must clear the static disguise lookup; console is set to null so HostTest does
		// not stop the host a second time.
		console.stop();
		console = null;
		assertNull(DisguiseIdentity.shownAs(id));
	}
}
