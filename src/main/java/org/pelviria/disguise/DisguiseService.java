/*
 * Decides which disguise a player gets and applies it. disguiseFromCommand checks permissions,
 * stores an optional rank, then either resolves a chosen name or rolls random ones; reapplyOnJoin
 * restores state on login. Name checks go through SkinFetcher, whose callbacks may arrive later,
 * so each path re-checks isOnline before acting. Every successful path ends in applyResolved,
 * which hands the disguise to DisguiseManager, updates DisguiseStore and logs a [DisguiseAudit]
 * line naming the real account.
 */
package org.pelviria.disguise;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The disguise flow behind permission checks. Commands and the join-listener both funnel
 * through here, so the checks live in one place.
 *
 * Access modes:
 * - pelviria.incognito is required to disguise at all.
 * - pelviria.disguise (staff) may pick any name, existing or not.
 * - pelviria.disguise.name (non-staff) may only pick names that don't exist; without it a
 *   random disguise is rolled.
 */
public final class DisguiseService {

	/** Required to disguise at all. */
	public static final String PERM_INCOGNITO = "pelviria.incognito";
	/** Staff tier: may disguise under an existing name. */
	public static final String PERM_DISGUISE = "pelviria.disguise";
	/** Sub-tier: choose your own name (non-staff may only use names that don't exist). */
	public static final String PERM_DISGUISE_NAME = "pelviria.disguise.name";
	/** Sub-tier: may appear visually as VIP via /disguise <name> vip. */
	public static final String PERM_DISGUISE_VIP = "pelviria.disguise.vip";

	/** A valid Minecraft username: 1-16 chars of [A-Za-z0-9_]. */
	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
	/** How many random names to try before accepting a fresh one unchecked. */
	private static final int MAX_ROLLS = 8;

	private final JavaPlugin plugin;
	private final DisguiseManager disguises;
	private final SkinFetcher skins;
	private final DisguiseStore store;
	/** When true, the proxy is asked for the disguise state on join. */
	private final boolean networkSync;

	public DisguiseService(JavaPlugin plugin, DisguiseManager disguises, SkinFetcher skins,
	                        DisguiseStore store, boolean networkSync) {
		this.plugin = plugin;
		this.disguises = disguises;
		this.skins = skins;
		this.store = store;
		this.networkSync = networkSync;
	}

	/**
	 * Handles /disguise [name] [rank]. A requested name is used only with pelviria.disguise.name;
	 * otherwise a random name is rolled.
	 */
	public void disguiseFromCommand(Player player, String requestedName, String requestedRank) {
		if (!player.hasPermission(PERM_INCOGNITO)) { send(player, "&cYou don't have permission to disguise."); return; }
		if (!disguises.isAvailable()) { send(player, "&cDisguises are unavailable (ProtocolLib missing)."); return; }
		// The rank is validated and stored before any name work. A bad rank aborts the whole
		// command, while a valid rank stays saved even if the name step later fails.
		if (requestedRank != null && !applyRequestedRank(player, requestedRank)) return;

		boolean canChooseName = player.hasPermission(PERM_DISGUISE_NAME);
		if (requestedName != null && canChooseName) {
			String name = requestedName.trim();
			if (!NAME.matcher(name).matches()) {
				send(player, "&cThat's not a valid username (1-16 letters, numbers, underscores)."); return;
			}
			applyCustomName(player, name);
			return;
		}
		// Without the name permission a typed name is ignored rather than refused, and the command
		// goes on to a random roll.
		if (requestedName != null && !canChooseName) {
			send(player, "&7You can't pick a name - rolling a random disguise instead.");
		}

		// No name given, or not allowed to pick one: roll a random free name.
		rollRandomName(player, 0);
	}

	/** Disables the disguise and logs the real account behind it. */
	public void disableIncognito(Player player) {
		// Both values are read before disguises.clear runs, so the audit line describes the
		// disguise being removed; it is written only when shownAs was non-null.
		String auditName = DisguiseIdentity.auditName(player);
		String shownAs = DisguiseIdentity.shownAs(player);
		disguises.clear(player);
		store.setDisguised(player.getUniqueId(), false);
		if (shownAs != null) plugin.getLogger().info("[DisguiseAudit] real=" + auditName
				+ " uuid=" + player.getUniqueId() + " cleared shownAs=" + shownAs);
	}

	/** Reapply a player's saved disguise on join. */
	public void reapplyOnJoin(Player player) {
		if (!disguises.isAvailable()) return;
		// With network sync the local store is not consulted at all; any existing disguise arrives
		// later from the proxy through DisguiseBridge.
		if (networkSync) { disguises.requestProxyState(player); return; }
		UUID id = player.getUniqueId();
		if (!store.isDisguised(id)) return;
		String saved = store.getName(id);
		// A saved name means the player picked it. Null means the last disguise was random, so a
		// new random name is rolled instead of reusing the old one.
		if (saved != null) applyCustomName(player, saved);
		else rollRandomName(player, 0);
	}

	/** @return true when the rank is valid and permitted; it is then stored. */
	private boolean applyRequestedRank(Player player, String requestedRank) {
		String rank = requestedRank.toLowerCase(Locale.ROOT);
		if (!rank.equals("default") && !rank.equals("vip")) {
			send(player, "&cRank must be &fdefault &cor &fvip&c."); return false;
		}
		if (rank.equals("vip") && !player.hasPermission(PERM_DISGUISE_VIP)) {
			send(player, "&cYou need &f" + PERM_DISGUISE_VIP + " &cto appear as VIP."); return false;
		}
		store.setRank(player.getUniqueId(), rank);
		return true;
	}

	/** Applies a chosen name, with the account's skin when staff pick an existing player. */
	private void applyCustomName(Player player, String name) {
		// The staff flag is captured before the asynchronous lookup, so the permission held when
		// the command ran decides the outcome.
		boolean staff = player.hasPermission(PERM_DISGUISE);
		skins.resolve(name, result -> {
			if (!player.isOnline()) return;
			// Outcomes: non-staff with EXISTS is refused, and anyone with ERROR is refused.
			// Otherwise MISSING applies with the default skin, and staff with EXISTS applies the
			// account's texture, which may be null.
			if (!staff && result.status() == SkinFetcher.Status.EXISTS) {
				send(player, "&cThat player exists - pick a name that doesn't (you're not staff).");
				return;
			}
			if (result.status() == SkinFetcher.Status.ERROR) {
				send(player, staff
						? "&cCouldn't load that player's skin from Mojang. The disguise was not applied."
						: "&cCouldn't verify that name right now, try again.");
				return;
			}
			String value = result.status() == SkinFetcher.Status.EXISTS ? result.value() : null;
			String signature = result.status() == SkinFetcher.Status.EXISTS ? result.signature() : null;
			if (staff && result.status() == SkinFetcher.Status.EXISTS && value == null) {
				send(player, "&eThat account has no usable signed skin texture; using the default skin.");
			}
			applyResolved(player, name, value, signature, true);
		});
	}

	/**
	 * Try random names until one is confirmed MISSING. A name that resolves otherwise is re-rolled.
	 * After {@link #MAX_ROLLS} attempts a freshly generated name is used without checking.
	 */
	private void rollRandomName(Player player, int attempt) {
		if (!player.isOnline()) return;
		// Bounds the recursion: calls with attempt 0 through 7 each check one candidate, and the
		// ninth call applies a fresh name unchecked. Both EXISTS and ERROR trigger a re-roll.
		if (attempt >= MAX_ROLLS) {
			applyResolved(player, disguises.generateFakeName(), null, null, false); return;
		}
		String candidate = disguises.generateFakeName();
		skins.resolve(candidate, result -> {
			if (!player.isOnline()) return;
			if (result.status() == SkinFetcher.Status.MISSING) applyResolved(player, candidate, null, null, false);
			else rollRandomName(player, attempt + 1);
		});
	}

	/** Records + applies a resolved disguise (persisting the name only when player-chosen). */
	private void applyResolved(Player player, String name, String value, String signature, boolean persist) {
		UUID id = player.getUniqueId();
		// The rank is recomputed from the store and the current permission, so a stored vip drops
		// to default once the player loses the vip permission.
		disguises.apply(player, new DisguiseManager.Disguise(name, value, signature, selectedDisguiseRank(player)));
		store.setDisguised(id, true);
		// Random names store null, which removes the key, so reapplyOnJoin rolls a fresh name for
		// them.
		store.setName(id, persist ? name : null);
		plugin.getLogger().info("[DisguiseAudit] real=" + DisguiseIdentity.auditName(player)
					+ " uuid=" + id + " shownAs=" + name
					+ " displayRank=" + selectedDisguiseRank(player)
					+ (persist ? "" : " (random)"));
		send(player, "&7Disguise &aenabled&7 - you now appear as &f" + name + "&7.");
	}

	/** VIP is selectable only by a player who still has the server-side permission. */
	private String selectedDisguiseRank(Player player) {
		String rank = store.getRank(player.getUniqueId());
		// The stored value matches case-insensitively, so a stored VIP plus the permission yields
		// vip; any other value, or a missing permission, yields default.
		return "vip".equalsIgnoreCase(rank) && player.hasPermission(PERM_DISGUISE_VIP) ? "vip" : "default";
	}

	private void send(Player player, String msg) {
		player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
	}
}
