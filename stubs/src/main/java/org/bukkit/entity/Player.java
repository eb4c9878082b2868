/* Stand-in for Paper's Player interface: the members the plug-in and the stand-in server call. */
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends CommandSender, OfflinePlayer {
	PlayerProfile getPlayerProfile();
	void setPlayerProfile(PlayerProfile profile);
	String getDisplayName();
	void setDisplayName(String name);
	String getPlayerListName();
	void setPlayerListName(String name);
	boolean canSee(Player player);
	void hidePlayer(Plugin plugin, Player player);
	void showPlayer(Plugin plugin, Player player);
	void updateInventory();
	void sendPluginMessage(Plugin source, String channel, byte[] message);
}
