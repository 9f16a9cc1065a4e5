// Stand-in for Bukkit's static facade: each call goes to the stand-in server of the calling thread.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private Bukkit() {
    }

    public static Server getServer() {
        return Server.current();
    }

    public static String getName() {
        return getServer().getName();
    }

    public static String getVersion() {
        return getServer().getVersion();
    }

    /**
     * This stub always returns false, whereas Bukkit returns the server's configured online mode.
     */
    public static boolean getOnlineMode() {
        return false;
    }

    public static int getPort() {
        return getServer().getPort();
    }

    public static UnsafeValues getUnsafe() {
        return getServer().getUnsafe();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return getServer().getOnlinePlayers();
    }

    public static Player getPlayer(UUID uuid) {
        return getServer().getPlayer(uuid);
    }

    public static Player getPlayerExact(String name) {
        return getServer().getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return getServer().getOfflinePlayer(uuid);
    }

    public static PluginManager getPluginManager() {
        return getServer().getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return getServer().getServicesManager();
    }

    public static BukkitScheduler getScheduler() {
        return getServer().getScheduler();
    }
}
