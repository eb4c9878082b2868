/* Stand-in for Bukkit's PluginMessageListenerRegistration: one incoming channel listener. */
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public final class PluginMessageListenerRegistration {
	public PluginMessageListenerRegistration(Messenger messenger, Plugin plugin, String channel,
			PluginMessageListener listener) {}
}
