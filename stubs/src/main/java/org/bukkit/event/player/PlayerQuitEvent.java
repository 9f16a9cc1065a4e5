// Stand-in for Bukkit's PlayerQuitEvent (not the real API).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public record PlayerQuitEvent(Player getPlayer) {
}
