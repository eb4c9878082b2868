/*
 * The console host: starts the stand-in server, the Mojang profile stand-in and the stand-in
 * plug-ins named on the command line, points the plug-in's config.yml at the Mojang stand-in
 * (keeping the other settings), loads and enables the plug-in jar, then runs one line at a time
 * from standard input and the scheduler until idle after each. It is also the console sender.
 *   join <name> [permission ...]      <name> /<command> [args]      <name> complete /<command> [args]
 *   quit <name>   show <name>   papi <name> <text>   proxy <name> <SUB> [field ...]   stop
 * <name> may be "console" for commands; "" is an empty proxy field.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Consumer;

import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedSignedProperty;
import com.destroystokyo.paper.profile.ProfileProperty;

import me.clip.placeholderapi.PlaceholderAPI;
import me.neznamy.tab.api.TabAPI;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console implements CommandSender {
	public final LocalServer server;
	public final JavaPlugin plugin;
	private final MojangApi mojang;
	private final Consumer<String> out;

	/**
	 * Starts everything with the server's files under root and the plug-in from pluginLoader; the
	 * skin lookup goes to lookupUrl, or when it is null to a Mojang stand-in started here.
	 */
	public Console(File root, ClassLoader pluginLoader, Consumer<String> out, String lookupUrl, String... standins)
			throws Exception {
		this.out = out;
		mojang = lookupUrl == null ? new MojangApi() : null;
		String base = lookupUrl == null ? mojang.url : lookupUrl;
		server = new LocalServer(root, out);
		for (String name : standins) server.enableStandin(name);
		plugin = server.load(pluginLoader);
		FileConfiguration config = plugin.getConfig();
		config.set("skin-lookup.profiles-url", base + "/users/profiles/minecraft/");
		config.set("skin-lookup.session-url", base + "/session/minecraft/profile/");
		plugin.saveConfig();
		server.enable(plugin);
		server.runUntilIdle();
	}

	public static void main(String[] args) throws Exception {
		ClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() },
				Console.class.getClassLoader());
		Console console = new Console(new File("server"), loader, System.out::println, null,
				Arrays.copyOfRange(args, 1, args.length));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
			console.run(line);
		}
		console.stop();
	}

	/** Runs one console line, then the scheduler until idle. */
	public void run(String line) {
		String[] words = line.replaceFirst("^\\s+", "").split("\\s+", -1);
		try {
			switch (words[0]) {
				case "" -> {}
				case "join" -> server.join(words[1], Arrays.copyOfRange(words, 2, words.length));
				case "quit" -> server.quit(server.player(words[1]));
				case "show" -> show(server.player(words[1]));
				case "papi" -> out.accept(PlaceholderAPI.setPlaceholders(server.player(words[1]), line.strip().split("\\s+", 3)[2]));
				case "proxy" -> server.proxy.send(server.player(words[1]), Arrays.stream(words).skip(2)
						.map(field -> field.equals("\"\"") ? "" : field).toList());
				default -> command(words);
			}
		} catch (RuntimeException e) {
			out.accept("error: " + e);
		}
		server.runUntilIdle();
	}

	/** <name> [complete] /<command> [args]; a trailing space completes an empty argument. */
	private void command(String[] words) {
		CommandSender sender = words[0].equalsIgnoreCase("console") ? this : server.player(words[0]);
		boolean complete = words[1].equals("complete");
		String label = words[complete ? 2 : 1].replaceFirst("^/", "");
		String[] args = Arrays.copyOfRange(words, complete ? 3 : 2, words.length);
		PluginCommand command = server.command(label);
		if (command == null) {
			out.accept("Unknown command /" + label);
		} else if (complete) {
			out.accept("completions: " + command.tabComplete(sender, label, args));
		} else {
			command.execute(sender, label, args);
		}
	}

	private void show(LocalPlayer player) {
		ProfileProperty textures = player.getPlayerProfile().getProperties().stream()
				.filter(p -> p.getName().equals("textures")).findFirst().orElse(null);
		out.accept(player.realName + " " + player.getUniqueId() + ": profile " + player.getName() + ", skin "
				+ (textures == null ? "none" : skin(textures.getValue(), textures.getSignature())));
		out.accept("  display " + player.getDisplayName() + ", list " + player.getPlayerListName() + ", nametag team "
				+ server.teams.values().stream().filter(t -> t.getEntries().contains(player.getName()))
						.map(t -> t.getName() + " " + t.getEntries()).findFirst().orElse("none"));
		if (server.isPluginEnabled("LuckPerms")) {
			LuckPerms luckPerms = LuckPermsProvider.get();
			CachedMetaData meta = luckPerms.getUserManager().getUser(player.getUniqueId()).getCachedData()
					.getMetaData(luckPerms.getContextManager().getQueryOptions(player));
			out.accept("  LuckPerms prefix '" + meta.getPrefix() + "', suffix '" + meta.getSuffix() + "', meta " + meta.getMeta());
		}
		if (server.isPluginEnabled("TAB")) out.accept("  TAB " + TabAPI.getInstance().getPlayer(player.getUniqueId()).values);
		out.accept("  tab list:");
		for (PlayerInfoData entry : player.tabList.values()) {
			WrappedSignedProperty skin = entry.getProfile().getProperties().get("textures").stream().findFirst().orElse(null);
			out.accept("    " + entry.getProfile().getName() + ", skin "
					+ (skin == null ? "none" : skin(skin.getValue(), skin.getSignature()))
					+ ", display " + (entry.getDisplayName() == null ? "none" : entry.getDisplayName().getJson()));
		}
	}

	/** A textures property shown by the first 12 characters of its texture id, and whether it is signed. */
	private static String skin(String value, String signature) {
		String json = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
		return json.replaceAll("(?s).*/texture/(\\w{1,12}).*", "$1") + (signature == null ? " (unsigned)" : " (signed)");
	}

	public void stop() {
		server.stop();
		if (mojang != null) mojang.stop();
	}

	@Override public void sendMessage(String message) { out.accept("[to console] " + LocalServer.plain(message)); }
	@Override public boolean hasPermission(String name) { return true; }
}
