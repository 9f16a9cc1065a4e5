// Stand-in for Vault's Economy (not the real API).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * Vault's real Economy interface declares many more methods.
 */
public interface Economy {
    boolean isEnabled();

    boolean hasAccount(OfflinePlayer player);

    double getBalance(OfflinePlayer player);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    String currencyNamePlural();
}
