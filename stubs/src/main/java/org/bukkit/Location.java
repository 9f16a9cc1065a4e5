// Stand-in for Bukkit's Location (not the real API).
package org.bukkit;

public record Location(World world, double x, double y, double z) {
}
