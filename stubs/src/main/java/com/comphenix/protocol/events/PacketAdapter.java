/* Stand-in for ProtocolLib's PacketAdapter: a listener for the given packet types. */
package com.comphenix.protocol.events;

import java.util.Set;

import com.comphenix.protocol.PacketType;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {
	private final Set<PacketType> types;

	public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
		this.types = Set.of(types);
	}

	/** Whether this adapter listens to the type (the stand-in manager asks before calling it). */
	public boolean listensTo(PacketType type) { return types.contains(type); }

	@Override
	public void onPacketSending(PacketEvent event) {}
}
