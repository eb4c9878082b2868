/*
 * Stand-in for the Paper server that loads PelviriaDisguise, and for ProtocolLib's packet manager:
 * one server behind Bukkit with plug-in loading from a class loader, the plug-in manager (the
 * stand-in plug-ins enabled by name), services, event dispatch to @EventHandler methods, a
 * scheduler run tick by tick until idle, the plug-in messenger, the main scoreboard with its teams,
 * and the players. On join and showPlayer each viewer is sent a PLAYER_INFO through the packet
 * listeners before its tab list takes it.
 */
package standin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedSignedProperty;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import me.clip.placeholderapi.PlaceholderAPI;
import me.neznamy.tab.api.TabAPI;
import net.kyori.adventure.text.Component;
import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Plays the Paper server and ProtocolLib's packet manager in one object but does less than either:
 * tasks, listeners and services are not tracked per plug-in, event handlers and packet listeners
 * run in registration order without priorities, and team display settings are dropped.
 */
public final class LocalServer implements Server, PluginManager, ServicesManager, BukkitScheduler, Messenger,
		ScoreboardManager, Scoreboard, ProtocolManager {

	/**
	 * Every scheduled task returns this one shared object, unlike Bukkit, which gives each task
	 * its own id and a working cancel.
	 */
	private static final BukkitTask TASK = new BukkitTask() {};
	private static final Logger LOG = Logger.getLogger("Server");

	/** Where every printed line goes: the console, or a test's list. */
	final Consumer<String> out;
	private final File root;
	private final Map<String, Plugin> plugins = new LinkedHashMap<>();
	private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
	private final List<Consumer<Event>> handlers = new CopyOnWriteArrayList<>();
	final Map<UUID, LocalPlayer> players = new LinkedHashMap<>();
	final Map<String, Team> teams = new LinkedHashMap<>();
	private final List<PacketListener> packetListeners = new CopyOnWriteArrayList<>();
	private final Set<String> outgoing = new LinkedHashSet<>();
	private final Map<String, List<PluginMessageListener>> incoming = new HashMap<>();
	private final PriorityQueue<Task> tasks = new PriorityQueue<>(
			Comparator.comparingLong(Task::tick).thenComparingLong(Task::sequence));
	private final AtomicInteger asyncRunning = new AtomicInteger();
	private long tick;
	private long sequence;
	final Proxy proxy = new Proxy(this);

	private record Task(long tick, long sequence, Runnable action) {}

	/** Starts the server with its files under root; log lines and messages go to out. */
	public LocalServer(File root, Consumer<String> out) {
		this.root = root;
		this.out = out;
		Logger top = Logger.getLogger("");
		for (Handler handler : top.getHandlers()) top.removeHandler(handler);
		top.addHandler(new Handler() {
			@Override public void publish(LogRecord r) { out.accept(r.getLevel() + " [" + r.getLoggerName() + "] " + r.getMessage()); }
			@Override public void flush() {}
			@Override public void close() {}
		});
		Bukkit.setServer(this);
		ProtocolLibrary.setProtocolManager(this);
		LuckPermsStandin.provide(null);
	}

	/** Enables the stand-in plug-in of that name: ProtocolLib, LuckPerms, TAB or PlaceholderAPI. */
	public void enableStandin(String name) {
		Plugin plugin = () -> Logger.getLogger(name);
		switch (name) {
			case "ProtocolLib" -> {}
			case "LuckPerms" -> services.put(LuckPerms.class, new RegisteredServiceProvider<>(LuckPerms.class,
					LuckPermsStandin.provide(new LuckPermsStandin().api), ServicePriority.Normal, plugin));
			case "TAB" -> TabAPI.reset();
			case "PlaceholderAPI" -> PlaceholderAPI.reset();
			default -> throw new IllegalArgumentException("No stand-in plug-in named " + name);
		}
		plugins.put(name, plugin);
		LOG.info("Enabled stand-in " + name);
	}

	/** Loads the plug-in that the loader's plugin.yml names, with its data folder, not yet enabled. */
	public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException {
		PluginDescriptionFile description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
				.getDeclaredConstructor().newInstance();
		plugin.init(this, description, new File(root, "plugins/" + description.getName()), loader);
		return plugin;
	}

	public void enable(JavaPlugin plugin) {
		LOG.info("Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
		plugins.put(plugin.getDescription().getName(), plugin);
		plugin.onEnable();
	}

	/** Disables every loaded plug-in, as a server does when it stops. */
	public void stop() {
		for (Plugin plugin : List.copyOf(plugins.values())) disablePlugin(plugin);
		LuckPermsStandin.provide(null);
	}

	/** The command of that name from any enabled plug-in, or null. */
	public PluginCommand command(String name) {
		for (Plugin plugin : plugins.values()) {
			if (plugin instanceof JavaPlugin java && java.getCommand(name) != null) return java.getCommand(name);
		}
		return null;
	}

	// Players

	public LocalPlayer join(String name, String... permissions) {
		LocalPlayer player = new LocalPlayer(this, name, Set.of(permissions));
		players.put(player.getUniqueId(), player);
		for (LocalPlayer other : List.copyOf(players.values())) {
			if (other == player) continue;
			sendInfo(other, player);
			sendInfo(player, other);
		}
		callEvent(new PlayerJoinEvent(player, null));
		return player;
	}

	public void quit(LocalPlayer player) {
		callEvent(new PlayerQuitEvent(player, null));
		players.remove(player.getUniqueId());
		for (LocalPlayer other : players.values()) other.tabList.remove(player.getUniqueId());
	}

	/** The online player with that real account name. */
	public LocalPlayer player(String name) {
		return players.values().stream().filter(p -> p.realName.equalsIgnoreCase(name)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
	}

	/** Sends the viewer a PLAYER_INFO for target, built from target's profile and list name. */
	void sendInfo(LocalPlayer viewer, LocalPlayer target) {
		PlayerProfile profile = target.getPlayerProfile();
		WrappedGameProfile wrapped = new WrappedGameProfile(profile.getId(), profile.getName());
		for (ProfileProperty p : profile.getProperties()) {
			wrapped.getProperties().put(p.getName(), new WrappedSignedProperty(p.getName(), p.getValue(), p.getSignature()));
		}
		PacketContainer packet = createPacket(PacketType.Play.Server.PLAYER_INFO);
		packet.getPlayerInfoActions().write(0, EnumSet.of(EnumWrappers.PlayerInfoAction.ADD_PLAYER,
				EnumWrappers.PlayerInfoAction.UPDATE_DISPLAY_NAME));
		packet.getPlayerInfoDataLists().write(0, List.of(new PlayerInfoData(profile.getId(), 0, true,
				EnumWrappers.NativeGameMode.SURVIVAL, wrapped, WrappedChatComponent.fromText(target.getPlayerListName()), null)));
		sendServerPacket(viewer, packet);
	}

	@Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
	@Override public Player getPlayer(UUID id) { return players.get(id); }
	@Override public PlayerProfile createProfileExact(UUID id, String name) { return new Profile(id, name); }

	/** A profile: id, name and properties kept by name. */
	private static final class Profile implements PlayerProfile {
		private final UUID id;
		private final String name;
		private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

		Profile(UUID id, String name) { this.id = id; this.name = name; }

		@Override public UUID getId() { return id; }
		@Override public String getName() { return name; }
		@Override public Set<ProfileProperty> getProperties() { return Set.copyOf(properties.values()); }
		@Override public void setProperty(ProfileProperty property) { properties.put(property.getName(), property); }
	}

	// Plug-ins, services and events

	@Override public PluginManager getPluginManager() { return this; }
	@Override public ServicesManager getServicesManager() { return this; }
	@Override public boolean isPluginEnabled(String name) { return plugins.containsKey(name); }
	@Override public Plugin getPlugin(String name) { return plugins.get(name); }

	@Override
	public void disablePlugin(Plugin plugin) {
		// Only the plug-in is dropped here, so its tasks, listeners, services and channels stay
		// active; Bukkit also cancels its tasks and unregisters its listeners, services and
		// channels when it disables a plug-in.
		if (!plugins.values().remove(plugin) || !(plugin instanceof JavaPlugin java)) return;
		LOG.info("Disabling " + java.getDescription().getName());
		java.onDisable();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
		return (RegisteredServiceProvider<T>) services.get(service);
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		// Only public methods are found and the plug-in, priority and ignoreCancelled are ignored,
		// whereas Bukkit also registers non-public handler methods and calls handlers in
		// EventPriority order.
		for (Method method : listener.getClass().getMethods()) {
			if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1) continue;
			handlers.add(event -> {
				if (method.getParameterTypes()[0].isInstance(event)) guard(() -> invoke(method, listener, event));
			});
		}
	}

	private static void invoke(Method method, Object target, Object argument) {
		try {
			method.invoke(target, argument);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
		}
	}

	void callEvent(Event event) {
		for (Consumer<Event> handler : handlers) handler.accept(event);
	}

	/** Runs an action as the server runs plug-in code: a failure is logged, not passed on. */
	private static void guard(Runnable action) {
		try {
			action.run();
		} catch (RuntimeException e) {
			LOG.severe("Plug-in code failed: " + e);
		}
	}

	// Scheduler: main-thread tasks by tick, async tasks on their own threads

	@Override public BukkitScheduler getScheduler() { return this; }
	@Override public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 1); }

	/**
	 * The plug-in argument is ignored, so null is accepted, while Bukkit's scheduler rejects a
	 * null or disabled plug-in.
	 */
	@Override
	public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
		tasks.add(new Task(tick + Math.max(1, delay), sequence++, task));
		return TASK;
	}

	/**
	 * Each async task gets a new daemon thread instead of a worker from Bukkit's pool, and here
	 * too the plug-in is not checked.
	 */
	@Override
	public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
		asyncRunning.incrementAndGet();
		Thread thread = new Thread(() -> {
			try { guard(task); } finally { asyncRunning.decrementAndGet(); }
		});
		thread.setDaemon(true);
		thread.start();
		return TASK;
	}

	/** Runs the due main-thread tasks tick by tick, waiting for async tasks, until none is left. */
	public void runUntilIdle() {
		while (true) {
			Task next;
			synchronized (this) {
				next = tasks.poll();
				if (next != null) tick = Math.max(tick, next.tick());
				else if (asyncRunning.get() == 0 && tasks.isEmpty()) return;
			}
			if (next != null) guard(next.action());
			else LockSupport.parkNanos(1_000_000);
		}
	}

	// Plug-in messaging: players' connections to the proxy

	@Override public Messenger getMessenger() { return this; }
	@Override public synchronized void registerOutgoingPluginChannel(Plugin source, String channel) { outgoing.add(channel); }

	@Override
	public synchronized PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin source, String channel,
			PluginMessageListener listener) {
		incoming.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(listener);
		return new PluginMessageListenerRegistration(this, source, channel, listener);
	}

	/** A message a player's connection carries to the proxy: only on a registered outgoing channel. */
	void toProxy(LocalPlayer player, String channel, byte[] message) {
		if (outgoing.contains(channel)) proxy.receive(player, channel, message);
	}

	/** A message the proxy sends to this server on a player's connection. */
	void toServer(LocalPlayer player, String channel, byte[] message) {
		for (PluginMessageListener listener : incoming.getOrDefault(channel, List.of())) {
			guard(() -> listener.onPluginMessageReceived(channel, player, message));
		}
	}

	// Scoreboard

	@Override public ScoreboardManager getScoreboardManager() { return this; }
	@Override public Scoreboard getMainScoreboard() { return this; }
	@Override public Team getTeam(String name) { return teams.get(name); }

	@Override
	public Team registerNewTeam(String name) {
		if (teams.containsKey(name)) throw new IllegalArgumentException("Team " + name + " already exists");
		Set<String> entries = new LinkedHashSet<>();
		Team team = new Team() {
			@Override public String getName() { return name; }
			// The live set is handed out, whereas Bukkit returns a copy that later changes to the
			// team do not touch.
			@Override public Set<String> getEntries() { return entries; }
			// These three setters do nothing here; Bukkit keeps the prefix, suffix and options on
			// the team.
			@Override public void prefix(Component prefix) {}
			@Override public void suffix(Component suffix) {}
			@Override public void setOption(Option option, OptionStatus status) {}
			@Override public void addEntry(String entry) { entries.add(entry); }
			@Override public void unregister() { teams.remove(name); }
		};
		teams.put(name, team);
		return team;
	}

	// ProtocolLib: listeners see each packet before the receiving player's client takes it

	@Override public void addPacketListener(PacketListener listener) { packetListeners.add(listener); }
	@Override public PacketContainer createPacket(PacketType type) { return new PacketContainer(type); }

	@Override
	public void sendServerPacket(Player receiver, PacketContainer packet) {
		PacketEvent event = PacketEvent.fromServer(this, packet, receiver);
		// Listeners run in the order they were added, not by ListenerPriority as in ProtocolLib,
		// and the packet reaches the player even if a listener cancels the event, which
		// ProtocolLib would not send.
		for (PacketListener listener : packetListeners) {
			if (!(listener instanceof PacketAdapter adapter) || adapter.listensTo(packet.getType())) {
				listener.onPacketSending(event);
			}
		}
		((LocalPlayer) receiver).receive(event.getPacket());
	}

	static String plain(String message) {
		return message.replaceAll("\u00A7.", "");
	}
}
