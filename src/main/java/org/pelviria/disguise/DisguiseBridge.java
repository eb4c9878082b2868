/*
 * Carries disguise state between this server and the proxy on one plugin-messaging channel. The
 * three send methods write UTF strings, subcommand first and then the player's UUID, and send them
 * through the player's own connection, so only an online player can reach the proxy.
 * onPluginMessageReceived reads the same framing, checks the UUID against the receiving player and
 * forwards APPLY or CLEAR to DisguiseManager. The real name in outgoing messages comes from
 * DisguiseIdentity, so it stays the account name while the player is disguised.
 */
package org.pelviria.disguise;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Exchanges disguise state with the proxy over the "pelviria:disguise" channel.
 *
 * Protocol (all UTF), subcommand first:
 *   OUT:
 *     SET     PUUID fakeName skin skinSig rank realName
 *     CLEAR   PUUID realName
 *     REQUEST PUUID realName  -> ask the proxy for PUUID's existing disguise
 *   IN (proxy->server):
 *     APPLY   PUUID fakeName skin skinSig [rank]
 *     CLEAR   [PUUID]
 *
 * An incoming PUUID must match the player the message arrived on, otherwise it is rejected.
 */
public final class DisguiseBridge implements PluginMessageListener {

	/**
	 * Must match the name given to registerOutgoingPluginChannel and
	 * registerIncomingPluginChannel; the receiver ignores messages on any other channel.
	 */
	public static final String CHANNEL = "pelviria:disguise";

	private final Plugin plugin;
	private final DisguiseManager disguises;

	public DisguiseBridge(Plugin plugin, DisguiseManager disguises) {
		this.plugin = plugin;
		this.disguises = disguises;
	}

	/** Sends the player's disguise (name, skin, rank and real name) to the proxy. */
	public void sendSet(Player player, DisguiseManager.Disguise disguise) {
		ByteArrayDataOutput out = ByteStreams.newDataOutput();
		out.writeUTF("SET");
		out.writeUTF(player.getUniqueId().toString());
		out.writeUTF(disguise.name());
		// writeUTF cannot encode null, so a missing texture or signature travels as an empty
		// string, and the APPLY handler turns empty back into null.
		out.writeUTF(disguise.textureValue() == null ? "" : disguise.textureValue());
		out.writeUTF(disguise.textureSignature() == null ? "" : disguise.textureSignature());
		out.writeUTF(disguise.displayRank());
		out.writeUTF(DisguiseIdentity.auditName(player));
		player.sendPluginMessage(plugin, CHANNEL, out.toByteArray());
	}

	/** Tells the proxy to drop the player's disguise. */
	public void sendClear(Player player) {
		ByteArrayDataOutput out = ByteStreams.newDataOutput();
		out.writeUTF("CLEAR");
		out.writeUTF(player.getUniqueId().toString());
		out.writeUTF(DisguiseIdentity.auditName(player));
		player.sendPluginMessage(plugin, CHANNEL, out.toByteArray());
	}

	/** Asks the proxy for the player's existing disguise. */
	public void sendRequest(Player player) {
		ByteArrayDataOutput out = ByteStreams.newDataOutput();
		out.writeUTF("REQUEST");
		out.writeUTF(player.getUniqueId().toString());
		out.writeUTF(DisguiseIdentity.auditName(player));
		player.sendPluginMessage(plugin, CHANNEL, out.toByteArray());
	}

	@Override
	public void onPluginMessageReceived(String channel, Player player, byte[] message) {
		if (!CHANNEL.equals(channel)) return;
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
			String sub = in.readUTF();
			// Subcommands match case-insensitively; any other subcommand falls through and is
			// ignored with no log line.
			if ("APPLY".equalsIgnoreCase(sub)) {
				// UUID.fromString throws on a malformed id and readUTF throws EOFException on a
				// truncated payload; both end in the catch below, so the message is dropped.
				UUID expected = UUID.fromString(in.readUTF());
				if (!expected.equals(player.getUniqueId())) {
					plugin.getLogger().warning("Disguise: rejected proxy APPLY with mismatched UUID.");
					return;
				}
				String name = in.readUTF();
				String skin = in.readUTF();
				String sig = in.readUTF();
				// The display rank is optional; it defaults to "default" when absent.
				String rank = in.available() > 0 ? in.readUTF() : "default";
				// available() counts the bytes left in the in-memory buffer, so the rank above is
				// read only when the sender appended one.
				disguises.applyFromProxy(player, new DisguiseManager.Disguise(name,
						skin.isEmpty() ? null : skin, sig.isEmpty() ? null : sig, rank));
			} else if ("CLEAR".equalsIgnoreCase(sub)) {
				// The UUID is optional; when present it must match.
				if (in.available() > 0) {
					// With no UUID left in the buffer, the check is skipped and the receiving
					// player's disguise is cleared.
					UUID expected = UUID.fromString(in.readUTF());
					if (!expected.equals(player.getUniqueId())) {
						plugin.getLogger().warning("Disguise: rejected proxy CLEAR with mismatched UUID.");
						return;
					}
				}
				disguises.clearFromProxy(player);
			}
		} catch (Exception error) {
			plugin.getLogger().warning("Disguise: rejected malformed proxy message: " + error.getMessage());
		}
	}
}
