/* Stand-in for Paper's Bukkit: static access to the one running server (see standin.LocalServer). */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
	private static Server server;

	private Bukkit() {}

	/**
	 * This stub lets a later call replace the server, unlike Bukkit, which throws once a server
	 * has been set.
	 */
	public static void setServer(Server server) { Bukkit.server = server; }
	public static PluginManager getPluginManager() { return server.getPluginManager(); }
	public static ServicesManager getServicesManager() { return server.getServicesManager(); }
	public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
	public static BukkitScheduler getScheduler() { return server.getScheduler(); }
	public static Player getPlayer(UUID id) { return server.getPlayer(id); }
	public static PlayerProfile createProfileExact(UUID id, String name) { return server.createProfileExact(id, name); }
	public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
}
