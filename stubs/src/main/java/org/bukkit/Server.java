/* Stand-in for Paper's Server interface: the members Bukkit hands on. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
	PluginManager getPluginManager();
	ServicesManager getServicesManager();
	Collection<? extends Player> getOnlinePlayers();
	BukkitScheduler getScheduler();
	Player getPlayer(UUID id);
	PlayerProfile createProfileExact(UUID id, String name);
	ScoreboardManager getScoreboardManager();
	Messenger getMessenger();
}
