/* Stand-in for ProtocolLib's WrappedRemoteChatSessionData: a player's chat session (never sent here). */
package com.comphenix.protocol.wrappers;

public class WrappedRemoteChatSessionData {
	private WrappedRemoteChatSessionData() {}
}
