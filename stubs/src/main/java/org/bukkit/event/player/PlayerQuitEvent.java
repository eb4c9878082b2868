/* Stand-in for Bukkit's PlayerQuitEvent: called before the player leaves. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
	public PlayerQuitEvent(Player who, String quitMessage) { super(who); }
}
