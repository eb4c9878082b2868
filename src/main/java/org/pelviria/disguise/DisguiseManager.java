/*
 * Keeps a fake name and skin for each disguised player and pushes it onto every place the server
 * shows that player's identity, then undoes it on clear or quit. apply snapshots the real profile,
 * names and LuckPerms rank once into originals, swaps the player profile, adds transient LuckPerms
 * chat nodes, TAB formatting or a fallback scoreboard team, and calls refresh so viewers receive
 * fresh PLAYER_INFO packets that the ProtocolLib listener rewrites. clear reverses those steps
 * from the snapshot, while forget only drops the state. The public apply and clear relay the
 * change through the optional bridge; the FromProxy variants skip the relay so a change that came
 * from the proxy is not sent back.
 */
package org.pelviria.disguise;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedRemoteChatSessionData;
import com.comphenix.protocol.wrappers.WrappedSignedProperty;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.query.QueryOptions;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Core of the disguise feature. A disguise is a fake identity (name + skin)
 * applied visually — the player's real UUID never changes.
 *
 * <p>The fake identity is shown through the player's profile, display and list names,
 * LuckPerms chat meta, TAB formatting (when TAB is present) and a ProtocolLib
 * {@code PLAYER_INFO} packet rewrite that swaps the skin and masks the real name in the
 * tab list. ProtocolLib is only a <em>soft</em> dependency; {@link #isAvailable()} reports
 * whether the packet hook registered.
 */
public final class DisguiseManager {

    /** Permission allowing the "vip" display rank while disguised. */
    public static final String VIP_DISGUISE_PERMISSION = "pelviria.disguise.vip";

    /** Fallback skin texture used when a disguise carries none. */
    private static final String DEFAULT_SKIN_VALUE = Base64.getEncoder().encodeToString(
            ("{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/"
                    + "1a4af718455d4aab528e7a61f86fa25e6a369d1768dcb13f7df319a713eb810b\"}}}")
                    .getBytes(StandardCharsets.UTF_8));

    /** A fake identity; textureValue/textureSignature may be null => fallback skin. */
    public record Disguise(String name, String textureValue, String textureSignature, String displayRank) {
        /**
         * Shorthand for a disguise with no chosen rank; it uses "default", which
         * allowedDisplayRank also grants to every player.
         */
        public Disguise(String name, String textureValue, String textureSignature) {
            this(name, textureValue, textureSignature, "default");
        }
    }

    // Whimsical English pools for the single-button random name generator: "<Adj><Noun><00-99>".
    private static final String[] DEFAULT_FIRST = {"Filthy", "Sneaky", "Lucky", "Silent", "Grumpy",
            "Fluffy", "Sleepy", "Rusty", "Shiny", "Spooky", "Crazy", "Witty", "Brave", "Chilly",
            "Dizzy", "Frosty", "Jolly", "Nifty", "Quirky", "Zesty", "Wild", "Salty", "Cosmic",
            "Feral", "Mighty", "Cranky", "Bouncy", "Golden", "Velvet", "Rowdy"};
    /**
     * Second half of the generated name; with the first pool it yields 30 × 30 word pairs before
     * the two-digit number is added.
     */
    private static final String[] DEFAULT_SECOND = {"Penelope", "Oliver", "Maple", "Waffle",
            "Pepper", "Biscuit", "Noodle", "Pickle", "Gizmo", "Bandit", "Mango", "Cricket",
            "Pebble", "Muffin", "Turnip", "Wombat", "Otter", "Finch", "Clover", "Pumpkin",
            "Comet", "Basil", "Willow", "Hazel", "Marble", "Rocket", "Sprout", "Tango",
            "Nugget", "Ziggy"};

    /**
     * Owning plugin; used for config lookups, the logger, scheduling the delayed refresh and
     * hiding and showing players.
     */
    private final JavaPlugin plugin;
    /**
     * Word pools read once in the constructor, so config edits take effect only when a new manager
     * is built.
     */
    private final String[] firstWords;
    private final String[] secondWords;
    /**
     * Live disguises keyed by real UUID; the packet listener reads this map while apply and clear
     * write it, hence a concurrent map.
     */
    private final Map<UUID, Disguise> disguises = new ConcurrentHashMap<>();
    /**
     * Real identity captured on the first apply and kept until clear or forget, so a second apply
     * while already disguised never snapshots the fake profile.
     */
    private final Map<UUID, OriginalState> originals = new ConcurrentHashMap<>();
    /**
     * The exact transient LuckPerms nodes added for each player, kept so that clearing removes
     * only those nodes and nothing the player already had.
     */
    private final Map<UUID, List<Node>> chatMetaOverrides = new ConcurrentHashMap<>();
    /**
     * Stays null when ProtocolLib is missing or the hook failed; sendInfoRemove checks this before
     * sending anything.
     */
    private ProtocolManager protocol;
    private DisguiseBridge bridge;
    /**
     * Set only by registerAdapter: true after the listener was added, false otherwise.
     */
    private boolean available;

    /**
     * The property set is copied into a new HashSet, so later changes to the live profile do not
     * change the snapshot.
     */
    private record ProfileSnapshot(UUID id, String name, Set<ProfileProperty> properties) {}

    /**
     * Everything clear needs to put back: the real profile, display and list names, and the
     * LuckPerms rank resolved when the disguise was first applied.
     */
    private record OriginalState(ProfileSnapshot profile, String displayName, String playerListName,
            String realRank) {}

    /**
     * The packet hook is registered here, so ProtocolLib must already be enabled when this manager
     * is built; later enabling is not picked up.
     */
    public DisguiseManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.firstWords = pool(plugin.getConfig().getStringList("random-name.first-words"), DEFAULT_FIRST);
        this.secondWords = pool(plugin.getConfig().getStringList("random-name.second-words"), DEFAULT_SECOND);
        registerAdapter();
    }

    /**
     * A missing or empty config list falls back to the built-in pool; a configured list fully
     * replaces the defaults and is never merged with them.
     */
    private static String[] pool(List<String> configured, String[] fallback) {
        return configured == null || configured.isEmpty() ? fallback : configured.toArray(new String[0]);
    }

    /** True once the ProtocolLib tab-spoof hook registered successfully. */
    public boolean isAvailable() {
        return available;
    }

    /**
     * Registers a HIGHEST-priority listener on outgoing PLAYER_INFO packets; any Throwable during
     * the hook leaves the feature unavailable instead of failing plugin startup.
     */
    private void registerAdapter() {
        if (!Bukkit.getPluginManager().isPluginEnabled("ProtocolLib")) {
            available = false;
            plugin.getLogger().warning("Disguise: ProtocolLib not present; disguise disabled.");
            return;
        }
        try {
            protocol = ProtocolLibrary.getProtocolManager();
            protocol.addPacketListener(new PacketAdapter(plugin, ListenerPriority.HIGHEST,
                    PacketType.Play.Server.PLAYER_INFO) {
                @Override
                public void onPacketSending(PacketEvent event) {
                    rewrite(event.getPacket());
                }
            });
            available = true;
        } catch (Throwable t) {
            available = false;
            plugin.getLogger().warning("Disguise: ProtocolLib hook failed: " + t.getMessage());
        }
    }

    /** Replace a disguised real UUID's profile + display name with its fake in the tab list. */
    private void rewrite(PacketContainer packet) {
        // Fast exit so packets go untouched while nobody is disguised.
        if (disguises.isEmpty()) return;
        Set<EnumWrappers.PlayerInfoAction> actions = packet.getPlayerInfoActions().readSafely(0);
        if (actions == null) return;
        // Only packets that add a player or update display names carry an identity to hide;
        // latency or game-mode updates pass through untouched.
        boolean add = actions.contains(EnumWrappers.PlayerInfoAction.ADD_PLAYER);
        boolean rename = actions.contains(EnumWrappers.PlayerInfoAction.UPDATE_DISPLAY_NAME);
        if (!add && !rename) return;

        // Rebuilds the entry list instead of editing in place; entries for players who are not
        // disguised are copied as they are, and null entries stay in their position.
        List<PlayerInfoData> list = packet.getPlayerInfoDataLists().read(0);
        if (list == null || list.isEmpty()) return;

        boolean changed = false;
        List<PlayerInfoData> out = new ArrayList<>(list.size());
        for (PlayerInfoData data : list) {
            if (data == null) { out.add(null); continue; }
            UUID id = data.getProfileId();
            Disguise disguise = id == null ? null : disguises.get(id);
            if (disguise == null) { out.add(data); continue; }

            // Swap the profile's name + skin on ADD.
            WrappedGameProfile profile = data.getProfile();
            if (add && profile != null) {
                // The fake profile keeps the real UUID, so the client still ties the entry to the
                // right entity while showing the fake name.
                WrappedGameProfile fake = new WrappedGameProfile(id, disguise.name());
                String texValue = disguise.textureValue() != null ? disguise.textureValue() : DEFAULT_SKIN_VALUE;
                // When the disguise has no texture, the signature is dropped as well, so the
                // default skin is sent unsigned rather than paired with an unrelated signature.
                String texSig = disguise.textureValue() != null ? disguise.textureSignature() : null;
                fake.getProperties().put("textures",
                        new WrappedSignedProperty("textures", texValue, texSig));
                profile = fake;
            }
            // Mask the real name in the tab display name and drop the chat session data.
            out.add(new PlayerInfoData(id, data.getLatency(), data.isListed(), data.getGameMode(),
                    profile,
                    maskedDisplayName(data.getDisplayName(), realNameOf(id), disguise.name()),
                    (WrappedRemoteChatSessionData) null));
            changed = true;
        }
        // The packet is written back only if at least one entry was disguised, so packets that
        // mention only real players are not modified.
        if (changed) packet.getPlayerInfoDataLists().write(0, out);
    }

    /**
     * Mask the real username inside an existing tab display name with the fake. A missing
     * display name becomes the fake name; a name without the real username is kept as is;
     * an unreadable component falls back to the fake name.
     */
    private WrappedChatComponent maskedDisplayName(WrappedChatComponent current, String realName, String fakeName) {
        // Case by case: no component gives the plain fake name; a known real name found in the
        // JSON is replaced textually, for example {"text":"[Admin] Steve"} becomes
        // {"text":"[Admin] LuckyOtter42"}; a null real name or one absent from the JSON keeps the
        // component; any read or parse error falls back to the fake name.
        if (current == null)
            return WrappedChatComponent.fromText(fakeName);
        try {
            String json = current.getJson();
            if (realName == null || !json.contains(realName))
                return current;
            return WrappedChatComponent.fromJson(json.replace(realName, fakeName));
        } catch (Throwable t) {
            return WrappedChatComponent.fromText(fakeName);
        }
    }

    /**
     * Offline players give null, which makes maskedDisplayName keep the existing component instead
     * of searching it.
     */
    private String realNameOf(UUID id) {
        Player p = Bukkit.getPlayer(id);
        return p != null ? DisguiseIdentity.auditName(p) : null;
    }

    /** Whether the player is currently disguised. */
    public boolean isDisguised(UUID id) {
        return disguises.containsKey(id);
    }

    /** The active disguise for a player, or null. */
    public Disguise get(UUID id) {
        return disguises.get(id);
    }

    /** Wire the proxy relay (see {@link DisguiseBridge}); optional — absent == local-only. */
    public void setBridge(DisguiseBridge bridge) {
        this.bridge = bridge;
    }

    /** Ask the proxy for a player's disguise state. */
    public void requestProxyState(Player player) {
        if (bridge != null) {
            bridge.sendRequest(player);
        }
    }

    /** The user-facing name: the disguise if applied, else the real name. */
    public String effectiveName(Player player) {
        Disguise d = disguises.get(player.getUniqueId());
        return d != null ? d.name() : player.getName();
    }

    /** Apply a fake identity to a player and relay it to the proxy. */
    public void apply(Player player, Disguise disguise) {
        // Local entry point: the disguise is also sent to the proxy when a bridge is set.
        apply(player, disguise, true);
    }

    /**
     * The proxy relay already stored this disguise — apply only, do NOT relay back.
     */
    void applyFromProxy(Player player, Disguise disguise) {
        apply(player, disguise, false);
    }

    /**
     * The shared apply path; syncProxy decides only whether the bridge is told, and every local
     * step runs either way.
     */
    private void apply(Player player, Disguise disguise, boolean syncProxy) {
        UUID id = player.getUniqueId();
        // The requested rank is checked against permissions first, so a stored or relayed "vip"
        // without the permission is downgraded to "default" before anything is shown.
        String allowedRank = allowedDisplayRank(player, disguise.displayRank());
        if (!allowedRank.equals(disguise.displayRank())) {
            disguise = new Disguise(disguise.name(), disguise.textureValue(),
                    disguise.textureSignature(), allowedRank);
        }
        // Capture the real profile once per disguise so clear() can restore it.
        originals.computeIfAbsent(id, u -> new OriginalState(snapshot(player.getPlayerProfile()),
                player.getDisplayName(), player.getPlayerListName(), currentLuckPermsRank(player)));
        disguises.put(id, disguise);

        // Swap the profile name, guarantee a skin, use the fake everywhere vanilla shows a name,
        // then register the real<->fake identity.
        OriginalState original = originals.get(id);
        // Starts from the real snapshot without its textures (includeTextures false), so the real
        // skin cannot leak through alongside the fake one.
        PlayerProfile fake = createProfile(original.profile(), disguise.name(), false);
        // A blank texture value counts as missing here and gets the default skin, unsigned.
        boolean hasRealSkin = disguise.textureValue() != null && !disguise.textureValue().isBlank();
        fake.setProperty(new ProfileProperty("textures",
                hasRealSkin ? disguise.textureValue() : DEFAULT_SKIN_VALUE,
                hasRealSkin ? disguise.textureSignature() : null));
        player.setPlayerProfile(fake);
        player.setDisplayName(disguise.name());
        player.setPlayerListName(disguise.name());
        // Registers the real name, the real rank and the fake name together, so code outside this
        // manager can map between the two identities.
        DisguiseIdentity.register(player, original.profile().name(), original.realRank(), disguise.name());
        applyLuckPermsChatDisguise(player, disguise);
        applyTabDisguise(player, disguise);
        // TAB handles the nametag when present; otherwise use our own neutral team.
        if (isTabEnabled()) {
            removeNeutralNameTeam(id);
        } else {
            installNeutralNameTeam(player, disguise.name());
        }

        // Re-send the player to everyone so the tab list shows the fake.
        refresh(player);
        // The relay runs last, after the local state is fully applied.
        if (syncProxy && bridge != null) {
            bridge.sendSet(player, disguise);
        }
    }

    /** Remove the disguise, restoring the real identity. Idempotent. */
    public void clear(Player player) {
        clear(player, true);
    }

    /** The proxy relay already removed this disguise — restore only, never relay back. */
    void clearFromProxy(Player player) {
        clear(player, false);
    }

    /**
     * Removing from disguises first makes the method idempotent: a second call, or one for a
     * player who was never disguised, returns before touching anything.
     */
    private void clear(Player player, boolean syncProxy) {
        UUID id = player.getUniqueId();
        if (disguises.remove(id) == null) {
            return;
        }
        removeNeutralNameTeam(id);
        clearLuckPermsChatDisguise(player);
        clearTabDisguise(player);
        OriginalState original = originals.remove(id);
        // Without a snapshot the names fall back to whatever getName currently returns, and the
        // profile is left as it is.
        if (original != null) {
            // Restores with includeTextures true, so the real skin and all other real properties
            // come back along with the real name.
            player.setPlayerProfile(createProfile(original.profile(), original.profile().name(), true));
            player.setDisplayName(original.displayName());
            player.setPlayerListName(original.playerListName());
        } else {
            player.setDisplayName(player.getName());
            player.setPlayerListName(player.getName());
        }
        DisguiseIdentity.clear(id);
        refresh(player);
        if (syncProxy && bridge != null) {
            bridge.sendClear(player);
        }
    }

    /**
     * Re-send a player to everyone who could see them: hide them now, then after two ticks
     * reapply the list name and nametag handling, drop the stale player info and show them again.
     */
    public void refresh(Player player) {
        // Viewers are stored by UUID rather than as Player objects and looked up again later, so
        // anyone who quits during the delay is skipped.
        Set<UUID> visibleViewerIds = new HashSet<>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(player) && other.canSee(player)) {
                visibleViewerIds.add(other.getUniqueId());
                other.hidePlayer(plugin, player);
            }
        }
        // The two-tick delay lets the hide take effect for viewers before the player is shown
        // again with the new identity.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline())
                return;
            Disguise active = disguises.get(player.getUniqueId());
            // The list name, TAB formatting and nametag handling are set again, since they can
            // change during the hide and show; if the disguise was cleared meanwhile, only the
            // re-show happens.
            if (active != null) {
                player.setPlayerListName(active.name());
                applyTabDisguise(player, active);
                if (isTabEnabled()) {
                    removeNeutralNameTeam(player.getUniqueId());
                } else {
                    installNeutralNameTeam(player, active.name());
                }
            }
            for (UUID viewerId : visibleViewerIds) {
                Player other = Bukkit.getPlayer(viewerId);
                if (other != null && other.isOnline()) {
                    // The info-remove comes right before showPlayer, so the viewer drops its
                    // cached entry and the following add packet, rewritten by the listener,
                    // installs the fake profile.
                    sendInfoRemove(other, player.getUniqueId());
                    other.showPlayer(plugin, player);
                }
            }
            player.updateInventory();
        }, 2L);
    }

    /** Make a viewer discard any stale PlayerInfo identity before it sees the fixed UUID again. */
    private void sendInfoRemove(Player viewer, UUID id) {
        // Without ProtocolLib this does nothing, and showPlayer alone has to update the viewer.
        if (protocol == null) return;
        try {
            PacketContainer remove = protocol.createPacket(PacketType.Play.Server.PLAYER_INFO_REMOVE);
            remove.getUUIDLists().write(0, List.of(id));
            protocol.sendServerPacket(viewer, remove);
        } catch (Exception e) {
            plugin.getLogger().warning("Disguise: info-remove failed: " + e.getMessage());
        }
    }

    private ProfileSnapshot snapshot(PlayerProfile profile) {
        return new ProfileSnapshot(
                profile.getId(), profile.getName(), new HashSet<>(profile.getProperties()));
    }

    private PlayerProfile createProfile(ProfileSnapshot source, String name, boolean includeTextures) {
        // createProfileExact keeps the given UUID and name exactly as passed; every snapshot
        // property is copied onto the new profile except textures when includeTextures is false.
        PlayerProfile profile = Bukkit.createProfileExact(source.id(), name);
        for (ProfileProperty property : source.properties()) {
            if (!includeTextures && "textures".equals(property.getName())) continue;
            profile.setProperty(property);
        }
        return profile;
    }

    /** Forget all disguise state for a player (quit). */
    public void forget(Player player) {
        // Drops all state without restoring the profile or names or refreshing viewers, which is
        // enough when the player is leaving; the bridge is not told.
        UUID id = player.getUniqueId();
        disguises.remove(id);
        originals.remove(id);
        DisguiseIdentity.clear(id);
        clearLuckPermsChatDisguise(player);
        clearTabDisguise(player);
        removeNeutralNameTeam(id);
    }

    /** Change the mirrored display rank for a live disguise without changing its fake identity. */
    public void setDisplayRank(Player player, String displayRank) {
        Disguise current = disguises.get(player.getUniqueId());
        if (current == null) return;

        Disguise updated = new Disguise(current.name(), current.textureValue(),
                current.textureSignature(), allowedDisplayRank(player, displayRank));
        disguises.put(player.getUniqueId(), updated);
        OriginalState original = originals.get(player.getUniqueId());
        if (original != null) {
            // The identity is registered again with the same names, keeping it in step with the
            // updated disguise.
            DisguiseIdentity.register(player, original.profile().name(), original.realRank(), updated.name());
        }
        applyLuckPermsChatDisguise(player, updated);
        applyTabDisguise(player, updated);
        // Unlike apply, there is no local-only variant here; the update is relayed whenever a
        // bridge is set.
        if (bridge != null) bridge.sendSet(player, updated);
    }

    /** Apply disguise formatting to TAB through its public API (no-op when TAB is absent). */
    private void applyTabDisguise(Player player, Disguise disguise) {
        withTabPlayer(player, (api, tabPlayer) -> {
            // The rank is checked against permissions again here, since refresh can call this
            // later and the permission may have changed since apply.
            String allowedRank = allowedDisplayRank(player, disguise.displayRank());
            String sourceGroup = configuredDisguiseGroup(allowedRank);
            GroupFormatting formatting = groupFormatting(player, sourceGroup);

            // Tells TAB which profile name to expect and which group to use for this player, so
            // TAB's own formatting follows the disguise group.
            invoke(tabPlayer, "setExpectedProfileName", new Class[] { String.class }, disguise.name());
            invoke(tabPlayer, "setTemporaryGroup", new Class[] { String.class }, sourceGroup);

            Object tabFormat = invoke(api, "getTabListFormatManager", new Class[0]);
            if (tabFormat != null) {
                Class<?> tabPlayerType = Class.forName("me.neznamy.tab.api.TabPlayer");
                // The tab-list prefix, name and suffix are overridden directly; the name override
                // is the fake name, not the group's.
                invoke(tabFormat, "setPrefix", new Class[] { tabPlayerType, String.class }, tabPlayer,
                        formatting.prefix());
                invoke(tabFormat, "setName", new Class[] { tabPlayerType, String.class }, tabPlayer,
                        disguise.name());
                invoke(tabFormat, "setSuffix", new Class[] { tabPlayerType, String.class }, tabPlayer,
                        formatting.suffix());
            }

            Object nameTags = invoke(api, "getNameTagManager", new Class[0]);
            if (nameTags != null) {
                Class<?> tabPlayerType = Class.forName("me.neznamy.tab.api.TabPlayer");
                // Nametag prefix and suffix come from the same group formatting as the tab list,
                // so both views show the same rank.
                invoke(nameTags, "setPrefix", new Class[] { tabPlayerType, String.class }, tabPlayer,
                        formatting.prefix());
                invoke(nameTags, "setSuffix", new Class[] { tabPlayerType, String.class }, tabPlayer,
                        formatting.suffix());
            }
        });
    }

    /** Resolve the prefix, suffix and meta of one LuckPerms group for the player's context. */
    private GroupFormatting groupFormatting(Player player, String groupName) {
        // Reads the group's own cached meta using the player's contexts, not the player's
        // inherited meta; a missing group or any failure returns EMPTY, which is empty prefix and
        // suffix with no meta.
        try {
            LuckPerms luckPerms = LuckPermsProvider.get();
            Group group = luckPerms.getGroupManager().getGroup(groupName);
            if (group == null) {
                plugin.getLogger().warning("Disguise: LuckPerms group '" + groupName + "' does not exist.");
                return GroupFormatting.EMPTY;
            }
            QueryOptions options = luckPerms.getContextManager().getQueryOptions(player);
            CachedMetaData metaData = group.getCachedData().getMetaData(options);
            String prefix = metaData.getPrefix();
            String suffix = metaData.getSuffix();
            // Null prefix or suffix become empty strings, so callers can test isEmpty without null
            // checks.
            return new GroupFormatting(prefix == null ? "" : prefix, suffix == null ? "" : suffix,
                    metaData.getMeta());
        } catch (Exception error) {
            plugin.getLogger().warning("Disguise: could not resolve LuckPerms group formatting for "
                    + player.getName() + ": " + error.getMessage());
            return GroupFormatting.EMPTY;
        }
    }

    /**
     * The value stored as the real rank: the player's resolved prefix when it has text, otherwise
     * the primary group name, and "unknown" when the user is not loaded or LuckPerms fails.
     */
    private String currentLuckPermsRank(Player player) {
        try {
            LuckPerms luckPerms = LuckPermsProvider.get();
            User user = luckPerms.getUserManager().getUser(player.getUniqueId());
            if (user == null) return "unknown";
            QueryOptions options = luckPerms.getContextManager().getQueryOptions(player);
            String displayRank = user.getCachedData().getMetaData(options).getPrefix();
            return displayRank != null && !displayRank.isBlank() ? displayRank : user.getPrimaryGroup();
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Override LuckPerms chat meta in memory only (transient nodes), so chat plugins reading
     * LuckPerms show the disguise rank/prefix/suffix.
     */
    private void applyLuckPermsChatDisguise(Player player, Disguise disguise) {
        // Earlier nodes are removed first, so calling this again, for example from setDisplayRank,
        // replaces the overrides instead of stacking them.
        clearLuckPermsChatDisguise(player);
        String allowedRank = allowedDisplayRank(player, disguise.displayRank());
        GroupFormatting formatting = groupFormatting(player, configuredDisguiseGroup(allowedRank));
        try {
            LuckPerms luckPerms = LuckPermsProvider.get();
            User user = luckPerms.getUserManager().getUser(player.getUniqueId());
            if (user == null) {
                plugin.getLogger().warning("Disguise: LuckPerms user not loaded for " + player.getName());
                return;
            }
            List<Node> applied = new ArrayList<>();
            // The prefix node is always added, even when empty, with the highest possible
            // priority, so it wins over the player's real prefixes and an empty group prefix hides
            // the real one.
            PrefixNode prefix = PrefixNode.builder(formatting.prefix(), Integer.MAX_VALUE).build();
            user.transientData().add(prefix);
            applied.add(prefix);
            // An empty suffix adds no node, so the player's own suffix still shows in that case.
            if (!formatting.suffix().isEmpty()) {
                SuffixNode suffix = SuffixNode.builder(formatting.suffix(), Integer.MAX_VALUE).build();
                user.transientData().add(suffix);
                applied.add(suffix);
            }
            // Every value of every meta key of the disguise group is copied as a separate
            // transient node.
            for (Map.Entry<String, List<String>> entry : formatting.meta().entrySet()) {
                for (String value : entry.getValue()) {
                    MetaNode meta = MetaNode.builder(entry.getKey(), value).build();
                    user.transientData().add(meta);
                    applied.add(meta);
                }
            }
            // Nodes are recorded before the cache is invalidated; if adding fails partway, the
            // nodes already added are not recorded.
            chatMetaOverrides.put(player.getUniqueId(), applied);
            // Invalidating makes LuckPerms recompute the cached meta, so chat readers see the
            // overrides right away.
            user.getCachedData().invalidate();
        } catch (Exception error) {
            plugin.getLogger().warning("Disguise: could not apply LP rank override for "
                    + player.getName() + ": " + error.getMessage());
        }
    }

    private void clearLuckPermsChatDisguise(Player player) {
        // The record is taken out of the map before removal, so a failure below is logged but not
        // retried on a later clear.
        List<Node> applied = chatMetaOverrides.remove(player.getUniqueId());
        if (applied == null || applied.isEmpty()) return;
        try {
            LuckPerms luckPerms = LuckPermsProvider.get();
            User user = luckPerms.getUserManager().getUser(player.getUniqueId());
            if (user == null) return;
            for (Node node : applied) user.transientData().remove(node);
            user.getCachedData().invalidate();
        } catch (Exception error) {
            plugin.getLogger().warning("Disguise: could not clear LP rank override for "
                    + player.getName() + ": " + error.getMessage());
        }
    }

    /**
     * Examples: "VIP" with the permission gives "vip"; "vip" without it gives "default"; any other
     * value such as "mod" gives "default".
     */
    private String allowedDisplayRank(Player player, String requested) {
        return "vip".equalsIgnoreCase(requested) && player.hasPermission(VIP_DISGUISE_PERMISSION)
                ? "vip" : "default";
    }

    private String configuredDisguiseGroup(String displayRank) {
        // Anything other than the exact "vip" maps to the "default" key, so the config can only
        // name groups for these two ranks.
        String key = "vip".equals(displayRank) ? "vip" : "default";
        // Reads disguise-groups.vip or disguise-groups.default, falling back to the key itself as
        // the group name when the entry is missing or blank.
        String sourceGroup = plugin.getConfig().getString("disguise-groups." + key, key);
        return sourceGroup == null || sourceGroup.isBlank() ? key : sourceGroup;
    }

    private record GroupFormatting(String prefix, String suffix, Map<String, List<String>> meta) {
        /**
         * Returned by groupFormatting on any failure, so formatting ends up blank rather than
         * showing the real rank.
         */
        private static final GroupFormatting EMPTY = new GroupFormatting("", "", Map.of());
    }

    @FunctionalInterface
    private interface TabAction {
        /**
         * Declared to throw Exception so the reflective calls inside actions surface in
         * withTabPlayer's single catch.
         */
        void run(Object api, Object tabPlayer) throws Exception;
    }

    private void clearTabDisguise(Player player) {
        withTabPlayer(player, (api, tabPlayer) -> {
            // Resets TAB to the real identity: the expected name goes back to the audit name, and
            // nulls clear the temporary group and every prefix, name and suffix override.
            invoke(tabPlayer, "setExpectedProfileName", new Class[] { String.class },
                    DisguiseIdentity.auditName(player));
            invoke(tabPlayer, "setTemporaryGroup", new Class[] { String.class }, (String) null);
            Class<?> tabPlayerType = Class.forName("me.neznamy.tab.api.TabPlayer");

            Object tabFormat = invoke(api, "getTabListFormatManager", new Class[0]);
            if (tabFormat != null) {
                invoke(tabFormat, "setPrefix", new Class[] { tabPlayerType, String.class }, tabPlayer, null);
                invoke(tabFormat, "setName", new Class[] { tabPlayerType, String.class }, tabPlayer, null);
                invoke(tabFormat, "setSuffix", new Class[] { tabPlayerType, String.class }, tabPlayer, null);
            }
            Object nameTags = invoke(api, "getNameTagManager", new Class[0]);
            if (nameTags != null) {
                invoke(nameTags, "setPrefix", new Class[] { tabPlayerType, String.class }, tabPlayer, null);
                invoke(nameTags, "setSuffix", new Class[] { tabPlayerType, String.class }, tabPlayer, null);
            }
        });
    }

    /** Minimal reflective TAB integration. */
    private void withTabPlayer(Player player, TabAction action) {
        // Skipped entirely when TAB is absent; players TAB does not know yet (null player) are
        // also skipped without a warning.
        if (!isTabEnabled()) return;
        try {
            Class<?> apiType = Class.forName("me.neznamy.tab.api.TabAPI");
            Object api = apiType.getMethod("getInstance").invoke(null);
            Object tabPlayer = apiType.getMethod("getPlayer", UUID.class).invoke(api, player.getUniqueId());
            if (tabPlayer != null) action.run(api, tabPlayer);
        } catch (Throwable error) {
            plugin.getLogger().warning("Disguise: TAB integration failed: " + error.getMessage());
        }
    }

    private boolean isTabEnabled() {
        return Bukkit.getPluginManager().isPluginEnabled("TAB");
    }

    /**
     * Looks up a public method by exact parameter types on the target's runtime class; checked
     * exceptions from the invoked method arrive wrapped by reflection.
     */
    private Object invoke(Object target, String name, Class<?>[] parameterTypes, Object... args) throws Exception {
        Method method = target.getClass().getMethod(name, parameterTypes);
        return method.invoke(target, args);
    }

    /**
     * Fallback nametag handling when TAB is absent: a per-player main-scoreboard team with an
     * empty prefix and suffix, always-visible nametag, whose entry is the current disguise name.
     */
    private void installNeutralNameTeam(Player player, String fakeName) {
        // Removing the old team first drops the previous fake name entry, so a player never sits
        // in the team under two names.
        removeNeutralNameTeam(player.getUniqueId());
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        String teamName = neutralTeamName(player.getUniqueId());
        Team team = scoreboard.getTeam(teamName);
        if (team == null) {
            team = scoreboard.registerNewTeam(teamName);
        }
        // Empty prefix and suffix and an always-visible tag make the nametag show only the fake
        // name.
        team.prefix(Component.empty());
        team.suffix(Component.empty());
        team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
        // Teams hold entries by name, so the entry is the fake name the client now sees rather
        // than the real one.
        team.addEntry(fakeName);
    }

    /**
     * A missing team is ignored, which makes this callable from clear, forget and TAB paths
     * whether or not a team exists.
     */
    private void removeNeutralNameTeam(UUID id) {
        Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        Team team = scoreboard.getTeam(neutralTeamName(id));
        if (team != null) {
            team.unregister();
        }
    }

    private String neutralTeamName(UUID id) {
        // Takes the first 12 hex digits of the dashless UUID: 123e4567-e89b-12d3-a456-426614174000
        // gives "pcd_123e4567e89b", always 16 characters.
        return "pcd_" + id.toString().replace("-", "").substring(0, 12);
    }

    /** A fresh random name "<Adj><Noun><00-99>", with the adj+noun kept <= 14 for the suffix. */
    public String generateFakeName() {
        // Both words are picked independently and uniformly from their pools.
        String first = firstWords[ThreadLocalRandom.current().nextInt(firstWords.length)];
        String second = secondWords[ThreadLocalRandom.current().nextInt(secondWords.length)];
        // Re-roll (a few tries) until the letters part fits within 14 chars so a 2-digit number
        // can be appended; otherwise truncate as a last resort.
        int guard = 0;
        // Tries at most six new pairs while the combined raw length is over 14, then accepts
        // whatever pair it has.
        while (guard++ < 6 && first.length() + second.length() > 14) {
            first = firstWords[ThreadLocalRandom.current().nextInt(firstWords.length)];
            second = secondWords[ThreadLocalRandom.current().nextInt(secondWords.length)];
        }
        // Example: "Filthy" (6) plus "Penelope" (8) gives 14 letters, and the number makes
        // "FilthyPenelope07", 16 characters; a pair still too long is cut to its first 14
        // characters.
        String words = capitalize(first) + capitalize(second);
        if (words.length() > 14) {
            words = words.substring(0, 14);
        }
        // %02d pads single digits, so 7 becomes "07" and the suffix is always two characters,
        // keeping the total at 16 or less.
        return words + String.format("%02d", ThreadLocalRandom.current().nextInt(0, 100));
    }

    private static String capitalize(String word) {
        if (word.isEmpty()) return word;
        // Uppercases the first character and lowercases the rest, so configured words such as
        // "WOMBAT" become "Wombat"; an empty word stays empty.
        return Character.toUpperCase(word.charAt(0)) + word.substring(1).toLowerCase(Locale.ROOT);
    }
}
