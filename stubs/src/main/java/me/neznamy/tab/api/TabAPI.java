/* Stand-in for the TAB plug-in's TabAPI: one TabPlayer per online player and the two managers. */
package me.neznamy.tab.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.neznamy.tab.api.nametag.NameTagManager;
import me.neznamy.tab.api.tablist.TabListFormatManager;

import org.bukkit.Bukkit;

public class TabAPI {
	private static TabAPI instance = new TabAPI();
	private final Map<UUID, TabPlayer> players = new ConcurrentHashMap<>();
	private final TabListFormatManager tabListFormatManager = new TabListFormatManager();
	private final NameTagManager nameTagManager = new NameTagManager();

	/** Called by the stand-in server when TAB starts: no player values carried over. */
	public static void reset() { instance = new TabAPI(); }

	public static TabAPI getInstance() { return instance; }

	/** The TAB player for an online player, else null. */
	public TabPlayer getPlayer(UUID id) {
		return Bukkit.getPlayer(id) == null ? null : players.computeIfAbsent(id, u -> new TabPlayer());
	}

	public TabListFormatManager getTabListFormatManager() { return tabListFormatManager; }
	public NameTagManager getNameTagManager() { return nameTagManager; }
}
