/* Stand-in for ProtocolLib's EnumWrappers: the tab-list actions and game mode used here. */
package com.comphenix.protocol.wrappers;

public final class EnumWrappers {
	private EnumWrappers() {}

	public enum PlayerInfoAction { ADD_PLAYER, UPDATE_DISPLAY_NAME }

	public enum NativeGameMode { SURVIVAL }
}
