/* Stand-in for ProtocolLib's ProtocolManager interface (5.4.0 signatures). */
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;

import org.bukkit.entity.Player;

public interface ProtocolManager {
	void addPacketListener(PacketListener listener);
	PacketContainer createPacket(PacketType type);
	void sendServerPacket(Player receiver, PacketContainer packet);
}
