/*
 * Stand-in for the proxy end of the "pelviria:disguise" channel. It takes what players'
 * connections carry on registered outgoing channels: SET stores the fields by UUID, CLEAR drops
 * them, REQUEST is answered on the next tick on the same connection with APPLY and the stored
 * fields, or CLEAR <uuid>. send puts any message of UTF fields on a player's connection.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

public final class Proxy {
	static final String CHANNEL = "pelviria:disguise";

	private final LocalServer server;
	/** Stored disguise fields (name, skin, signature, rank) by UUID. */
	private final Map<String, List<String>> stored = new ConcurrentHashMap<>();

	Proxy(LocalServer server) { this.server = server; }

	void receive(LocalPlayer player, String channel, byte[] message) {
		List<String> fields = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
			while (in.available() > 0) fields.add(in.readUTF());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.out.accept("[proxy] received from " + player.realName + " on " + channel + ": " + shown(fields));
		if (!CHANNEL.equals(channel) || fields.size() < 2) return;
		String id = fields.get(1);
		switch (fields.get(0)) {
			case "SET" -> stored.put(id, List.copyOf(fields.subList(2, 6)));
			case "CLEAR" -> stored.remove(id);
			case "REQUEST" -> server.runTask(null, () -> {
				List<String> answer = new ArrayList<>(List.of(stored.containsKey(id) ? "APPLY" : "CLEAR", id));
				answer.addAll(stored.getOrDefault(id, List.of()));
				send(player, answer);
			});
			default -> {}
		}
	}

	/** Sends the fields, each as UTF, to the server on the player's connection. */
	void send(LocalPlayer player, List<String> fields) {
		server.out.accept("[proxy] sends to " + player.realName + ": " + shown(fields));
		ByteArrayDataOutput out = ByteStreams.newDataOutput();
		fields.forEach(out::writeUTF);
		server.toServer(player, CHANNEL, out.toByteArray());
	}

	/** The fields as printed: long ones (skins, signatures) shortened. */
	private static String shown(List<String> fields) {
		return String.join(" ", fields.stream().map(f -> f.length() > 40 ? f.substring(0, 12) + "..." : f).toList());
	}
}
