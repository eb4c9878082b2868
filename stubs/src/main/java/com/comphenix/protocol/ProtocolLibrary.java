/* Stand-in for ProtocolLib's ProtocolLibrary: hands out the stand-in server's protocol manager. */
package com.comphenix.protocol;

public class ProtocolLibrary {
	private static ProtocolManager manager;

	/** Called by the stand-in server when it starts. */
	public static void setProtocolManager(ProtocolManager manager) { ProtocolLibrary.manager = manager; }

	public static ProtocolManager getProtocolManager() { return manager; }
}
