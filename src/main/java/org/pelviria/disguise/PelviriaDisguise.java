/*
 * Starts the plugin. It checks that ProtocolLib is enabled, builds the manager, skin fetcher and
 * store, optionally connects the proxy bridge, then registers the commands, the join/quit listener
 * and the placeholder expansion. Each component is built once here and receives the same
 * DisguiseManager through its constructor. The bridge is attached to the manager before the
 * service and listener are created, so no join event reaches the manager before its bridge is set.
 */
package org.pelviria.disguise;

import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Skin/name disguise plugin. Staff may take existing names, other players are limited to
 * nonexistent names or a random free name. Requires ProtocolLib; LuckPerms and PlaceholderAPI
 * are optional.
 */
public final class PelviriaDisguise extends JavaPlugin {

	private DisguiseManager disguises;

	@Override
	public void onEnable() {
		saveDefaultConfig();

		// Returning right after disablePlugin leaves disguises null, which onDisable checks for.
		if (!Bukkit.getPluginManager().isPluginEnabled("ProtocolLib")) {
			getLogger().severe("ProtocolLib is required but not present. Disabling PelviriaDisguise.");
			Bukkit.getPluginManager().disablePlugin(this);
			return;
		}

		if (Bukkit.getServicesManager().getRegistration(LuckPerms.class) == null) {
			getLogger().warning("LuckPerms not found; disguise rank prefixes/suffixes will be blank.");
		}

		// network-sync: exchange disguise state with the proxy over the plugin channel.
		// Off by default.
		boolean networkSync = getConfig().getBoolean("network-sync", false);

		disguises = new DisguiseManager(this);
		SkinFetcher skins = new SkinFetcher(this);
		DisguiseStore store = new DisguiseStore(this);

		DisguiseBridge bridge = null;
		// The bridge is registered as listener for incoming messages only when sync is on;
		// otherwise proxy messages on this channel are never handled.
		if (networkSync) {
			bridge = new DisguiseBridge(this, disguises);
			disguises.setBridge(bridge);
			getServer().getMessenger().registerOutgoingPluginChannel(this, DisguiseBridge.CHANNEL);
			getServer().getMessenger().registerIncomingPluginChannel(this, DisguiseBridge.CHANNEL, bridge);
			getLogger().info("Network-sync enabled: disguises follow players via the proxy.");
		}

		DisguiseService service = new DisguiseService(this, disguises, skins, store, networkSync);

		DisguiseCommand command = new DisguiseCommand(service);
		// Both commands share one object for execution and tab completion, which tells them apart
		// by command name.
		setExecutor("disguise", command, command);
		setExecutor("undisguise", command, command);

		getServer().getPluginManager().registerEvents(new DisguiseListener(service, disguises), this);

		// Optional: expose the identity as %packettdisguise_*% placeholders to PlaceholderAPI.
		// Gated on the plugin being present so PlaceholderAPI stays a soft-dependency.
		if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
			new DisguisePlaceholders(this).register();
			getLogger().info("Registered PlaceholderAPI expansion 'packettdisguise'.");
		}

		getLogger().info("PelviriaDisguise enabled.");
	}

	@Override
	public void onDisable() {
		if (disguises != null) {
			// Drops every online player's tracked state on shutdown, as the quit listener does for
			// one player at a time.
			for (Player player : Bukkit.getOnlinePlayers()) disguises.forget(player);
		}
	}

	/** Binds the single combined executor to a declared command (commands live in plugin.yml). */
	private void setExecutor(String name, DisguiseCommand exec, DisguiseCommand tab) {
		PluginCommand cmd = getCommand(name);
		if (cmd != null) {
			cmd.setExecutor(exec);
			cmd.setTabCompleter(tab);
		} else {
			getLogger().warning("Command '" + name + "' missing from plugin.yml.");
		}
	}
}
