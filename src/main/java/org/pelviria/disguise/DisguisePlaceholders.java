/*
 * Answers PlaceholderAPI requests under the packettdisguise identifier by reading
 * DisguiseIdentity, and holds no state of its own. Because persist() returns true, the expansion
 * stays registered across PlaceholderAPI reloads.
 */
package org.pelviria.disguise;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Exposes the disguise identity via the {@code %packettdisguise_*%} placeholders, so tab lists
 * and chat can show the {@code %packettdisguise_name%} name while the real one stays readable from
 * {@code %packettdisguise_realname%}. Registered in {@link PelviriaDisguise#onEnable()} only when
 * PlaceholderAPI is present.
 */
public final class DisguisePlaceholders extends PlaceholderExpansion {

	private final JavaPlugin plugin;

	public DisguisePlaceholders(JavaPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public String getIdentifier() {
		return "packettdisguise";
	}

	@Override
	public String getAuthor() {
		return String.join(", ", plugin.getDescription().getAuthors());
	}

	@Override
	public String getVersion() {
		return plugin.getDescription().getVersion();
	}

	@Override
	public boolean persist() {
		return true;
	}

	/** Returns null for unknown params. */
	@Override
	public String onRequest(OfflinePlayer player, String params) {
		if (player == null || params == null) return null;
		// An OfflinePlayer may have no known name; the empty string takes its place so realname
		// and the name fallback never return null. An online player's getName() is the shown
		// name, so the real one comes from DisguiseIdentity.
		String real = player instanceof Player online ? DisguiseIdentity.auditName(online)
				: player.getName() == null ? "" : player.getName();
		return switch (params.toLowerCase(Locale.ROOT)) {
			case "name", "displayname" -> {
				String shown = DisguiseIdentity.shownAs(player.getUniqueId());
				yield shown != null ? shown : real;
			}
			case "realname" -> real;
			// A player counts as disguised exactly when DisguiseIdentity holds a shown name for
			// the UUID. The key is lowercased with Locale.ROOT, so REALNAME matches realname.
			case "disguised" -> DisguiseIdentity.shownAs(player.getUniqueId()) != null ? "true" : "false";
			default -> null;
		};
	}
}
