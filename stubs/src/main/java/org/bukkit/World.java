// Stand-in for Bukkit's World: only named as a type by the plugin (not the real API).
package org.bukkit;

public interface World {
}
