/*
 * Sends the store a heartbeat for every player this server holds, plus the players whose saves are
 * parked locally. It may be called often but throttles itself to at most one refresh per quarter
 * of ownershipStaleAfterMs. It logs one warning when refreshing starts to fail and one info line
 * when it recovers, so a long outage does not flood the log.
 */
package de.garberel.invsync.task;

import de.garberel.invsync.InvSync;
import de.garberel.invsync.storage.LocalStore;
import de.garberel.invsync.storage.PlayerStore;
import de.garberel.invsync.sync.SyncService;

import java.sql.SQLException;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Refreshes ownership claims so other servers know these players are still held
 * here. Without a heartbeat {@code ownership.stale-after-ms} would let a peer
 * treat the claims as abandoned.
 */
public final class HeartbeatTask implements Runnable {
    private final InvSync plugin;
    private final SyncService sync;
    private final PlayerStore store;
    private final LocalStore localStore;

    /**
     * True from the first failed heartbeat until the next success; this gates both log lines to
     * once per outage.
     */
    private boolean failing;
    /**
     * Starts at zero, so the first call always refreshes. With a stale window of 60000 ms, later
     * refreshes are at least 15000 ms apart.
     */
    private long lastRun;

    public HeartbeatTask(final InvSync plugin, final SyncService sync, final PlayerStore store, final LocalStore localStore) {
        this.plugin = plugin;
        this.sync = sync;
        this.store = store;
        this.localStore = localStore;
    }

    @Override
    public void run() {
        final long now = System.currentTimeMillis();
        // Run a few times per stale window.
        if (now - this.lastRun < this.plugin.settings().ownershipStaleAfterMs / 4) {
            return;
        }
        // Set before the attempt, so a failed heartbeat is retried only after the full interval,
        // not on the next call.
        this.lastRun = now;

        final Set<UUID> held = this.sync.heldPlayers();
        // Parked saves belong to players whose claims must stay held until the saves are promoted.
        held.addAll(this.localStore.pendingUuids());
        try {
            this.store.heartbeat(held);
            if (this.failing) {
                this.failing = false;
                this.plugin.getLogger().info("Claims are being refreshed again.");
            }
        } catch (final SQLException exception) {
            if (!this.failing) {
                this.failing = true;
                this.plugin.getLogger().log(Level.WARNING, "Could not refresh the claims of "
                        + held.size() + " player(s). Other servers may treat them as abandoned once"
                        + " ownership.stale-after-ms passes.", exception);
            }
        }
    }
}
