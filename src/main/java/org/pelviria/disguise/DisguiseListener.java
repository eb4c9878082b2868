/*
 * Connects player join and quit to the disguise flow. Join defers to
 * DisguiseService.reapplyOnJoin, which chooses between proxy sync and the saved disguise. Quit
 * passes the player to DisguiseManager.forget.
 */
package org.pelviria.disguise;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Server-side disguise lifecycle. On join it either asks the network-sync proxy for an existing
 * disguise or reapplies this server's saved disguise; on quit it drops tracked state.
 */
public final class DisguiseListener implements Listener {

	private final DisguiseService service;
	private final DisguiseManager disguises;

	public DisguiseListener(DisguiseService service, DisguiseManager disguises) {
		this.service = service;
		this.disguises = disguises;
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event) {
		service.reapplyOnJoin(event.getPlayer());
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event) {
		// The disguise flag in DisguiseStore is left set here, which is what lets reapplyOnJoin
		// restore the disguise on the next join.
		disguises.forget(event.getPlayer());
	}
}
