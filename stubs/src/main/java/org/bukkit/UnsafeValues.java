// Stand-in for Bukkit's UnsafeValues: the server's data version only (not the real API).
package org.bukkit;

public interface UnsafeValues {
    int getDataVersion();
}
