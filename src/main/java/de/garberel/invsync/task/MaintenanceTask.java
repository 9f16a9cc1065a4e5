/*
 * When maintenance is enabled, removes players not seen for the configured number of days and logs
 * how many were removed. A database error is logged as a warning and not rethrown, so later runs
 * still happen.
 */
package de.garberel.invsync.task;

import de.garberel.invsync.InvSync;
import de.garberel.invsync.storage.PlayerStore;

import java.sql.SQLException;
import java.util.logging.Level;

/**
 * Prunes players that have not been seen for a configured number of days,
 * if maintenance is enabled.
 */
public final class MaintenanceTask implements Runnable {
    private final InvSync plugin;
    private final PlayerStore store;

    public MaintenanceTask(final InvSync plugin, final PlayerStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    @Override
    public void run() {
        // Settings are read on each run rather than stored in the task.
        if (!this.plugin.settings().maintenanceEnabled) {
            return;
        }
        final int days = this.plugin.settings().maintenanceInactiveDays;
        try {
            final int removed = this.store.removeInactive(days);
            // Runs that remove nobody stay silent.
            if (removed > 0) {
                this.plugin.getLogger().info("Maintenance removed " + removed
                        + " player(s) not seen in " + days + " days.");
            }
        } catch (final SQLException exception) {
            this.plugin.getLogger().log(Level.WARNING, "Maintenance run failed", exception);
        }
    }
}
