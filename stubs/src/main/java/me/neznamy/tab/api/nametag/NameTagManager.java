/* Stand-in for the TAB plug-in's NameTagManager: nametag prefix and suffix per player. */
package me.neznamy.tab.api.nametag;

import me.neznamy.tab.api.TabPlayer;

public class NameTagManager {
	public void setPrefix(TabPlayer player, String prefix) { player.set("tagprefix", prefix); }
	public void setSuffix(TabPlayer player, String suffix) { player.set("tagsuffix", suffix); }
}
