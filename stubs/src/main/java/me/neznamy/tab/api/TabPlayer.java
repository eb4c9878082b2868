/* Stand-in for the TAB plug-in's TabPlayer: keeps the values set for one player, by name. */
package me.neznamy.tab.api;

import java.util.Map;
import java.util.TreeMap;

public class TabPlayer {
	/** What has been set for this player, for the console host's show; null values are removed. */
	public final Map<String, String> values = new TreeMap<>();

	public void set(String key, String value) {
		if (value == null) values.remove(key);
		else values.put(key, value);
	}

	public void setExpectedProfileName(String name) { set("expectedProfileName", name); }
	public void setTemporaryGroup(String group) { set("temporaryGroup", group); }
}
