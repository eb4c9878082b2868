/* Stand-in for Bukkit's RegisteredServiceProvider: one registered service. */
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
	public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {}
}
