/* Stand-in for Bukkit's PluginManager interface. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
	boolean isPluginEnabled(String name);
	Plugin getPlugin(String name);
	void disablePlugin(Plugin plugin);
	void registerEvents(Listener listener, Plugin plugin);
}
