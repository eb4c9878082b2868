/*
 * Stand-in for a Paper player on the stand-in server: permissions, messages (printed), a profile
 * that getName() follows (as on Paper), display and list names, which players it hides, and its
 * tab list as its client would show it after the packet listeners had their say.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class LocalPlayer implements Player {
	private final LocalServer server;
	/** The account name the player joined with. */
	public final String realName;
	private final Set<String> permissions;
	private final Set<UUID> hidden = new HashSet<>();
	/** The entries this player's tab list shows, by profile id. */
	public final Map<UUID, PlayerInfoData> tabList = new LinkedHashMap<>();
	private PlayerProfile profile;
	private String displayName;
	private String listName;

	LocalPlayer(LocalServer server, String name, Set<String> permissions) {
		this.server = server;
		this.realName = name;
		this.permissions = permissions;
		// Offline-mode ids: the same name always joins with the same UUID.
		this.profile = server.createProfileExact(
				UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
		this.displayName = name;
		this.listName = name;
	}

	@Override public String getName() { return profile.getName(); }
	@Override public UUID getUniqueId() { return profile.getId(); }
	@Override public boolean isOnline() { return server.players.get(getUniqueId()) == this; }
	@Override public boolean hasPermission(String name) { return permissions.contains(name); }

	@Override
	public void sendMessage(String message) {
		server.out.accept("[to " + realName + "] " + LocalServer.plain(message));
	}

	@Override public PlayerProfile getPlayerProfile() { return profile; }
	@Override public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }
	@Override public String getDisplayName() { return displayName; }
	@Override public void setDisplayName(String name) { this.displayName = name; }
	@Override public String getPlayerListName() { return listName; }
	@Override public void setPlayerListName(String name) { this.listName = name; }
	@Override public boolean canSee(Player player) { return !hidden.contains(player.getUniqueId()); }

	@Override
	public void hidePlayer(Plugin plugin, Player player) {
		hidden.add(player.getUniqueId());
		tabList.remove(player.getUniqueId());
	}

	@Override
	public void showPlayer(Plugin plugin, Player player) {
		if (hidden.remove(player.getUniqueId())) server.sendInfo(this, (LocalPlayer) player);
	}

	@Override public void updateInventory() {}

	@Override
	public void sendPluginMessage(Plugin source, String channel, byte[] message) {
		server.toProxy(this, channel, message);
	}

	/** What this player's client does with a tab-list packet. */
	void receive(PacketContainer packet) {
		if (packet.getType() == PacketType.Play.Server.PLAYER_INFO_REMOVE) {
			packet.getUUIDLists().read(0).forEach(tabList::remove);
		} else if (packet.getType() == PacketType.Play.Server.PLAYER_INFO) {
			for (PlayerInfoData data : packet.getPlayerInfoDataLists().read(0)) tabList.put(data.getProfileId(), data);
		}
	}
}
