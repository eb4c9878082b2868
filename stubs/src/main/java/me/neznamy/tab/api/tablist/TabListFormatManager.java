/* Stand-in for the TAB plug-in's TabListFormatManager: tab-list prefix, name and suffix per player. */
package me.neznamy.tab.api.tablist;

import me.neznamy.tab.api.TabPlayer;

public class TabListFormatManager {
	public void setPrefix(TabPlayer player, String prefix) { player.set("tabprefix", prefix); }
	public void setName(TabPlayer player, String customName) { player.set("customtabname", customName); }
	public void setSuffix(TabPlayer player, String suffix) { player.set("tabsuffix", suffix); }
}
