/* Stand-in for ProtocolLib's PacketEvent: a packet on its way to one player. */
package com.comphenix.protocol.events;

import java.util.EventObject;

import org.bukkit.entity.Player;

public class PacketEvent extends EventObject {
	private final PacketContainer packet;

	private PacketEvent(Object source, PacketContainer packet) {
		super(source);
		this.packet = packet;
	}

	public static PacketEvent fromServer(Object source, PacketContainer packet, Player recipient) {
		return new PacketEvent(source, packet);
	}

	public PacketContainer getPacket() { return packet; }
}
