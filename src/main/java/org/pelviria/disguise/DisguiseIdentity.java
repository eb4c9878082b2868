/*
 * Holds the real name, real rank and shown name behind each active disguise in a static per-UUID
 * ConcurrentHashMap shared across the plugin. register and clear are package-private, so only this
 * package writes the map; the public lookups fall back to the live player when no record exists.
 * Nothing is persisted, so the map starts empty on every enable.
 */
package org.pelviria.disguise;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Keeps the real identity of disguised players, keyed by UUID, so audit logs can name the real
 * account while the disguised name is shown.
 *
 * <p>Exposed methods, all {@code public static}:
 * <ul>
 *   <li>{@code auditName(Player)} - the real account name for staff-action audits.</li>
 *   <li>{@code auditRank(Player, String)} - the real underlying rank for staff-action audits.</li>
 *   <li>{@code shownAs(UUID)} - the disguised (shown) name, or {@code null} when not disguised.</li>
 * </ul>
 */
public final class DisguiseIdentity {

	private static final Map<UUID, AuditIdentity> ACTIVE = new ConcurrentHashMap<>();

	private DisguiseIdentity() {}

	/** Records the real identity behind a disguise. */
	static void register(Player player, String realName, String realRank, String shownAs) {
		ACTIVE.put(player.getUniqueId(), new AuditIdentity(realName, realRank, shownAs));
	}

	static void clear(UUID uuid) { ACTIVE.remove(uuid); }

	/**
	 * Immutable accountability record. The display form is retained so {@link #shownAs(UUID)}
	 * reports the current disguise, but it is never used to name the staffer responsible for an action.
	 */
	private record AuditIdentity(String realName, String realRank, String shownAs) {}

	/** The real account name for staff-action audit logs, even while incognito. */
	public static String auditName(Player player) {
		AuditIdentity identity = ACTIVE.get(player.getUniqueId());
		// Without a record the player is not disguised through this map, so getName() is the real
		// name.
		return identity == null ? player.getName() : identity.realName();
	}

	/** The real underlying rank for audit logs, or the fallback when none is recorded. */
	public static String auditRank(Player player, String fallbackRank) {
		AuditIdentity identity = ACTIVE.get(player.getUniqueId());
		// A blank recorded rank counts as unknown, so a rank of " " returns the fallback rather
		// than the blank.
		return identity != null && !identity.realRank().isBlank() ? identity.realRank() : fallbackRank;
	}

	/** The UUID overload needs no live Player. */
	public static String shownAs(Player player) { return shownAs(player.getUniqueId()); }

	public static String shownAs(UUID uuid) {
		AuditIdentity identity = ACTIVE.get(uuid);
		return identity == null ? null : identity.shownAs();
	}
}
