/*
 * Adapts the Vault Economy service to the EconomyBridge interface. hook looks up the registered
 * provider, and every later call resolves the player as an OfflinePlayer by UUID, ignoring the
 * name argument. Balances come back as BigDecimal, with null when a read throws. Vault has no
 * setter, so setBalance works out the difference from the current balance and deposits or
 * withdraws that amount.
 */
package de.garberel.invsync.economy;

import java.math.BigDecimal;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Talks to Vault. Contains no matching logic — that is {@link BalanceSettler}'s job.
 */
public final class VaultEconomyBridge implements EconomyBridge {

    private final Economy economy;

    private VaultEconomyBridge(Economy economy) {
        this.economy = economy;
    }

    /** Resolves Vault's Economy provider, or {@code null} if none is registered. */
    public static VaultEconomyBridge hook() {
        RegisteredServiceProvider<Economy> registration =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        if (registration == null || registration.getProvider() == null) {
            return null;
        }
        return new VaultEconomyBridge(registration.getProvider());
    }

    @Override
    public boolean available() {
        // isEnabled is asked on every call, so a provider that disables itself makes the bridge
        // unavailable.
        return economy != null && economy.isEnabled();
    }

    @Override
    public boolean hasAccount(UUID playerId, String name) {
        return economy.hasAccount(player(playerId));
    }

    @Override
    public BigDecimal balance(UUID playerId, String name) {
        try {
            // valueOf goes through the double's shortest string form, so 10.1 becomes exactly
            // 10.1.
            return BigDecimal.valueOf(economy.getBalance(player(playerId)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public boolean setBalance(UUID playerId, String name, BigDecimal target) {
        OfflinePlayer player = player(playerId);
        // Unlike balance, this read is not wrapped, so a provider exception propagates to the
        // caller.
        double current = economy.getBalance(player);
        double wanted = target.doubleValue();
        // Example: current 50 and target 80 deposit 30; target 20 withdraws 30.
        double delta = wanted - current;

        // Only an exact match skips the transaction; any tiny nonzero difference still moves
        // money.
        if (delta == 0.0) {
            return true;
        }

        // Vault has no direct setter, so the difference is deposited or withdrawn.
        EconomyResponse response = delta > 0.0
                ? economy.depositPlayer(player, delta)
                : economy.withdrawPlayer(player, -delta);
        // A null response counts as failure.
        return response != null && response.transactionSuccess();
    }

    @Override
    public String currency() {
        try {
            return economy.currencyNamePlural();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Looks the player up by UUID only. */
    private static OfflinePlayer player(UUID playerId) {
        return Bukkit.getOfflinePlayer(playerId);
    }
}
