/*
 * Stand-in for Bukkit's JavaPlugin: data folder server/plugins/<name>/, config.yml (the file, else
 * the jar's copy), the commands plugin.yml declares and a logger named after the plug-in.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private ClassLoader loader;
	private FileConfiguration config;
	private final Map<String, PluginCommand> commands = new HashMap<>();

	/** Called by the stand-in server's plug-in loader before onEnable. */
	public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
		this.loader = loader;
		for (String name : description.getCommands().keySet()) commands.put(name, new PluginCommand(name, this));
	}

	public void onEnable() {}
	public void onDisable() {}

	public final Server getServer() { return server; }
	public final PluginDescriptionFile getDescription() { return description; }
	public final File getDataFolder() { return dataFolder; }
	public PluginCommand getCommand(String name) { return commands.get(name); }

	/**
	 * Bukkit gives a PluginLogger that prefixes messages, while this is a plain logger.
	 */
	@Override
	public Logger getLogger() { return Logger.getLogger(description.getName()); }

	public FileConfiguration getConfig() {
		if (config == null) {
			File file = new File(dataFolder, "config.yml");
			// Bukkit adds the jar's copy as defaults, while here it is used only when the file is
			// absent.
			config = file.exists() ? YamlConfiguration.loadConfiguration(file)
					: YamlConfiguration.loadConfiguration(new InputStreamReader(
							loader.getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
		}
		return config;
	}

	public void saveConfig() {
		try { getConfig().save(new File(dataFolder, "config.yml")); }
		catch (IOException e) { throw new UncheckedIOException(e); }
	}

	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (file.exists()) return;
		try (var in = loader.getResourceAsStream("config.yml")) {
			dataFolder.mkdirs();
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
