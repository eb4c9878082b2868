/* Stand-in for Bukkit's TabExecutor interface. */
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {}
