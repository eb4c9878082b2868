/* Stand-in for Bukkit's Scoreboard interface: its teams. */
package org.bukkit.scoreboard;

public interface Scoreboard {
	Team getTeam(String name);
	Team registerNewTeam(String name);
}
