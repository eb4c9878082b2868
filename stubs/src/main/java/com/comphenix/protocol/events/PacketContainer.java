/* Stand-in for ProtocolLib's PacketContainer: a packet whose fields are plain Java values. */
package com.comphenix.protocol.events;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;

public class PacketContainer {
	private final PacketType type;
	private final StructureModifier<Set<EnumWrappers.PlayerInfoAction>> actions = new StructureModifier<>();
	private final StructureModifier<List<PlayerInfoData>> infoLists = new StructureModifier<>();
	private final StructureModifier<List<UUID>> uuidLists = new StructureModifier<>();

	/**
	 * Here every packet type has all three field sets, empty until written; in ProtocolLib they
	 * follow the packet's real fields.
	 */
	public PacketContainer(PacketType type) { this.type = type; }

	public PacketType getType() { return type; }
	public StructureModifier<Set<EnumWrappers.PlayerInfoAction>> getPlayerInfoActions() { return actions; }
	public StructureModifier<List<PlayerInfoData>> getPlayerInfoDataLists() { return infoLists; }
	public StructureModifier<List<UUID>> getUUIDLists() { return uuidLists; }
}
