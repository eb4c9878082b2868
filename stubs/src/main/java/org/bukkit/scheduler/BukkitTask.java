/* Stand-in for Bukkit's BukkitTask interface: a scheduled task (no member is called here). */
package org.bukkit.scheduler;

public interface BukkitTask {}
