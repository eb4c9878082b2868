/*
 * Routes /disguise and /undisguise, both bound to this one executor, into DisguiseService after
 * checking the sender and the argument count. It tells the two commands apart by cmd.getName()
 * rather than the typed label, and leaves all permission and validation logic to the service.
 */
package org.pelviria.disguise;

import java.util.List;
import java.util.stream.Stream;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /disguise [name] [default|vip] and /undisguise.
 *
 * Argument parsing only; the disguise flow itself lives in {@link DisguiseService}.
 */
public final class DisguiseCommand implements TabExecutor {

	private final DisguiseService service;

	public DisguiseCommand(DisguiseService service) {
		this.service = service;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (!(sender instanceof Player player)) {
			sender.sendMessage(ChatColor.RED + "Only players can use this command.");
			return true;
		}

		if (cmd.getName().equalsIgnoreCase("undisguise")) {
			service.disableIncognito(player);
			player.sendMessage(ChatColor.GRAY + "Disguise disabled.");
			return true;
		}

		// More than two arguments is a usage error; missing arguments become null, which the
		// service reads as "roll a random name" and "keep the stored rank".
		if (args.length > 2) {
			player.sendMessage(ChatColor.RED + "Usage: /disguise [name] [default|vip]");
			return true;
		}
		String requestedName = args.length >= 1 ? args[0] : null;
		String requestedRank = args.length >= 2 ? args[1] : null;
		service.disguiseFromCommand(player, requestedName, requestedRank);
		return true;
	}

	// Tab-completes the optional rank; the name argument has no suggestion list.
	@Override
	public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
		if (cmd.getName().equalsIgnoreCase("disguise") && args.length == 2) {
			String prefix = args[1].toLowerCase();
			// Offers only ranks that start with what has been typed, and hides vip from senders
			// without the vip permission, which the service would refuse anyway.
			return Stream.of("default", "vip")
					.filter(rank -> rank.startsWith(prefix))
					.filter(rank -> !rank.equals("vip") || sender.hasPermission("pelviria.disguise.vip"))
					.toList();
		}
		return List.of();
	}
}
