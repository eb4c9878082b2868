/* Stand-in for ProtocolLib's PacketType: the two tab-list packets this plug-in uses. */
package com.comphenix.protocol;

public class PacketType {
	private PacketType() {}

	public static class Play {
		public static class Server {
			public static final PacketType PLAYER_INFO = new PacketType();
			public static final PacketType PLAYER_INFO_REMOVE = new PacketType();
		}
	}
}
