package de.garberel.invsync.task;

import de.garberel.invsync.InvSync;
import de.garberel.invsync.storage.LocalStore;
import de.garberel.invsync.storage.PlayerStore;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

/**
 * Promotes parked local saves to the shared store once the database comes back.
 *
 * <p>A parked save is only promoted if {@link PlayerStore#save}, called with the
 * ownership requirement set, accepts it. If another server owns the player by
 * now, the parked save is outdated and is archived as a backup instead of
 * overwriting the shared data.
 */
public final class PendingRetryTask implements Runnable {
    private final InvSync plugin;
    private final PlayerStore store;
    private final LocalStore localStore;

    public PendingRetryTask(final InvSync plugin, final PlayerStore store, final LocalStore localStore) {
        this.plugin = plugin;
        this.store = store;
        this.localStore = localStore;
    }

    @Override
    public void run() {
        // With nothing parked, a run does no database work and writes no log.
        final List<LocalStore.Pending> pending = this.localStore.listPending();
        if (pending.isEmpty()) {
            return;
        }
        this.plugin.getLogger().info("Retrying " + pending.size() + " parked save(s)...");

        for (final LocalStore.Pending item : pending) {
            try {
                // The final true is the ownership requirement. A false result means another server
                // owns the player now.
                final boolean stillOurs = this.store.save(
                        item.uuid(), item.name(), item.payload(), item.dataVersion(), true);
                if (stillOurs) {
                    // The snapshot comes before removal. If it throws, the entry stays parked and
                    // the save is promoted again on the next run.
                    this.store.addSnapshot(item.uuid(), item.payload(), "recovered");
                    this.localStore.removePending(item);
                    this.plugin.getLogger().info("Recovered the parked save of "
                            + (item.name() == null ? item.uuid() : item.name()) + ".");
                } else {
                    archive(item);
                }
            } catch (final SQLException stillDown) {
                this.plugin.getLogger().log(Level.WARNING,
                        "Database still unreachable, keeping " + pending.size() + " parked save(s)", stillDown);
                // The first SQL failure ends the whole pass, and the remaining items wait for the
                // next run. The logged count is the full list, including items recovered earlier
                // in this pass.
                return;
            }
        }
    }

    /** Keeps a parked save out of the retry loop without destroying the data. */
    private void archive(final LocalStore.Pending item) {
        try {
            // The backup is written before the entry is removed. If writing fails, the item stays
            // parked and is archived again on the next run.
            this.localStore.writeBackup(item.uuid(), item.payload(), "superseded");
            this.localStore.removePending(item);
            this.plugin.getLogger().warning("The parked save of "
                    + (item.name() == null ? item.uuid() : item.name())
                    + " is outdated, another server owns that data now."
                    + " A copy was kept under plugins/InvSYNC/backups/.");
        } catch (final IOException exception) {
            this.plugin.getLogger().log(Level.SEVERE, "Could not archive a parked save", exception);
        }
    }
}
