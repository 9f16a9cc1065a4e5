package de.garberel.invsync.economy;

import de.garberel.invsync.InvSync;
import de.garberel.invsync.data.PlayerSnapshot;
import de.garberel.invsync.storage.PlayerStore;
import de.garberel.invsync.util.SchedulerAdapter;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Balance sync through Vault. Stays inactive unless economy sync is enabled, Vault is installed and
 * an economy plugin is registered.
 */
public final class EconomyService {

    private final InvSync plugin;
    private final PlayerStore store;
    private final EconomyBridge economy;

    // Balances read at quit, per player, until the snapshot picks them up.
    private final Map<UUID, BigDecimal> quitCapture = new ConcurrentHashMap<>();

    private EconomyService(InvSync plugin, PlayerStore store, EconomyBridge economy) {
        this.plugin = plugin;
        this.store = store;
        this.economy = economy;
    }

    /**
     * Hooks into Vault if economy sync is enabled and an economy is available; otherwise returns an
     * inactive service and logs why.
     */
    public static EconomyService create(InvSync plugin, PlayerStore store) {
        // The warning is shown only when sync was requested without the acknowledgement setting.
        if (!plugin.settings().economyEnabled) {
            if (plugin.settings().economyRequested) {
                plugin.getLogger()
                        .warning("economy.enabled is on, but economy.i-understand-offline-changes-are-lost is not."
                                + " Economy sync stays off.");
            }
            // A null bridge makes active() false, so every public method returns without doing
            // anything.
            return new EconomyService(plugin, store, null);
        }

        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            plugin.getLogger().warning(
                    "Economy sync is on but Vault is not installed. Economy sync stays off.");
            return new EconomyService(plugin, store, null);
        }

        EconomyBridge bridge = VaultEconomyBridge.hook();
        if (bridge == null || !bridge.available()) {
            plugin.getLogger().warning(
                    "Vault is installed but no economy plugin is registered. Economy sync stays off.");
            return new EconomyService(plugin, store, null);
        }

        plugin.getLogger().warning("Economy sync is ON. Balance changes made while a player is"
                + " offline will be overwritten on their next login. This is a limitation of the"
                + " design, not a bug.");
        return new EconomyService(plugin, store, bridge);
    }

    public boolean active() {
        // available() is checked on every call, so an economy that becomes disabled later turns
        // sync off.
        return economy != null && economy.available();
    }

    /** Remembers the player's balance at quit so the snapshot written afterwards can use it. */
    public void captureOnQuit(Player player) {
        if (!active()) {
            return;
        }
        BigDecimal balance = economy.balance(player.getUniqueId(), player.getName());
        // An unreadable balance stores nothing, and decorate() then falls back to a direct read.
        if (balance != null) {
            quitCapture.put(player.getUniqueId(), balance);
        }
    }

    /** Attaches the balance to a snapshot that is about to be written. */
    public void decorate(PlayerSnapshot snapshot, Player player) {
        if (!active()) {
            return;
        }
        UUID id = player.getUniqueId();
        // remove() ensures a quit capture is used by one snapshot only.
        BigDecimal balance = quitCapture.remove(id);
        if (balance == null) {
            // No quit capture: read the balance directly.
            balance = economy.balance(id, player.getName());
            if (balance == null) {
                // The snapshot then keeps hasBalance false, so the settle step skips it later.
                return;
            }
        }
        snapshot.hasBalance = true;
        snapshot.balance = balance;
        snapshot.balanceCurrency = economy.currency();
    }

    /** Drops a pending quit capture. */
    public void forget(UUID playerId) {
        quitCapture.remove(playerId);
    }

    /**
     * Restores the stored balance on the player's scheduler, retrying every interval until it sticks
     * or the configured timeout is used up.
     */
    public void scheduleSettle(Player player, PlayerSnapshot snapshot) {
        if (!active() || !snapshot.hasBalance || snapshot.balance == null) {
            return;
        }
        UUID id = player.getUniqueId();
        String name = player.getName();
        BigDecimal target = snapshot.balance;

        int interval = plugin.settings().economySettleIntervalTicks;
        // One tick is 50 ms. For example, a timeout of 10000 ms with an interval of 20 ticks gives
        // 10000 / 1000 = 10 attempts. A timeout shorter than one interval still gives one attempt.
        int maxAttempts = (int) Math.max(1L, plugin.settings().economySettleTimeoutMs / (interval * 50L));

        BalanceSettler settler = new BalanceSettler(economy, plugin.settings().economyTolerance, maxAttempts);

        // The timer has to cancel itself, which needs a handle, which needs the timer — a one-element
        // array breaks that cycle.
        SchedulerAdapter.Task[] handle = new SchedulerAdapter.Task[1];
        Runnable cancel = () -> {
            if (handle[0] != null) {
                handle[0].cancel();
            }
        };

        // The first attempt runs one interval after joining, then every interval after that.
        handle[0] = plugin.scheduler().entityTimer(player, new Runnable() {

            // done stops any run that is already queued after cancel.
            private boolean done;

            @Override
            public void run() {
                if (done) {
                    return;
                }
                if (!player.isOnline()) {
                    // The player left; stop without writing.
                    done = true;
                    cancel.run();
                    return;
                }
                BalanceSettler.Outcome outcome = settler.attempt(id, name, target);
                if (outcome == BalanceSettler.Outcome.RETRY) {
                    return;
                }
                done = true;
                cancel.run();

                if (outcome == BalanceSettler.Outcome.SETTLED) {
                    audit(id, settler.balanceBefore(), target,
                            "settled after " + settler.attempts() + " attempt(s)");
                    return;
                }

                plugin.getLogger().severe("Could not apply the stored balance of " + name
                        + " after " + settler.attempts() + " attempts. The economy plugin keeps its"
                        + " own value.");
                audit(id, settler.balanceBefore(), target, "gave up after " + settler.attempts()
                        + " attempt(s)");
                // The kick happens only after GAVE_UP, never after SETTLED.
                if (plugin.settings().economyKickOnFailure) {
                    player.kick(plugin.messages().plain("kick-economy"));
                }
            }
        }, interval, interval);
    }

    private void audit(UUID playerId, BigDecimal before, BigDecimal after, String note) {
        if (!plugin.settings().economyAudit) {
            return;
        }
        // The audit row is written asynchronously because it is a database call.
        plugin.scheduler().runAsync(() -> {
            try {
                store.logEconomy(playerId, before, after, note);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Could not write the economy audit entry", e);
            }
        });
    }
}
