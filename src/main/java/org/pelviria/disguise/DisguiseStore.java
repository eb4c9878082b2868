/*
 * Keeps each player's disguise flag, chosen name and display rank in disguises.yml under the
 * plugin data folder, keyed by the UUID string with one sub-key per field. The file is loaded once
 * in the constructor and rewritten synchronously after every setter; a failed write is logged.
 */
package org.pelviria.disguise;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Persists each player's disguise state in disguises.yml (survives restarts). */
public final class DisguiseStore {

	private final JavaPlugin plugin;
	private final File file;
	private final YamlConfiguration cfg;

	public DisguiseStore(JavaPlugin plugin) {
		this.plugin = plugin;
		this.file = new File(plugin.getDataFolder(), "disguises.yml");
		this.cfg = YamlConfiguration.loadConfiguration(file);
	}

	/** Saved persona name, or null when the player disguised with a random name. */
	public String getName(UUID id) { return cfg.getString(id + ".name", null); }
	public void setName(UUID id, String name) { cfg.set(id + ".name", name); save(); }

	/** Persisted display rank; "default" when absent. */
	public String getRank(UUID id) { return cfg.getString(id + ".rank", "default"); }
	public void setRank(UUID id, String rank) { cfg.set(id + ".rank", rank); save(); }

	public boolean isDisguised(UUID id) { return cfg.getBoolean(id + ".disguised", false); }
	public void setDisguised(UUID id, boolean disguised) { cfg.set(id + ".disguised", disguised); save(); }

	private void save() {
		// A failed write is logged: the in-memory values stay current, but the file lags until
		// the next successful save.
		try { cfg.save(file); } catch (IOException e) {
			plugin.getLogger().warning("Could not save disguises.yml: " + e.getMessage());
		}
	}
}
