// Stand-in for Bukkit's CommandSender with Paper's Component messages (not the real API).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(Component message);

    boolean hasPermission(String node);

    String getName();
}
