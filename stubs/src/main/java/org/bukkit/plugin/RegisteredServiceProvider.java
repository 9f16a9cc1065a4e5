// Stand-in for Bukkit's RegisteredServiceProvider (not the real API).
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(T getProvider, Plugin getPlugin) {
}
