/* Stand-in for Paper's scoreboard Team interface. */
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

public interface Team {
	String getName();
	Set<String> getEntries();
	void prefix(Component prefix);
	void suffix(Component suffix);
	void setOption(Option option, OptionStatus status);
	void addEntry(String entry);
	void unregister();

	/**
	 * Bukkit also defines DEATH_MESSAGE_VISIBILITY and COLLISION_RULE.
	 */
	enum Option { NAME_TAG_VISIBILITY }

	enum OptionStatus { ALWAYS }
}
