/* Stand-in for Bukkit's Cancellable interface (the real ProtocolLib's PacketEvent implements it). */
package org.bukkit.event;

public interface Cancellable {
	boolean isCancelled();
	void setCancelled(boolean cancel);
}
