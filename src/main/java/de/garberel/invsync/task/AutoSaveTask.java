/*
 * Autosaves every online player whose data the sync service reports as synchronised, using
 * captureAndSave with the reason "auto-save". The eligible players are snapshotted once per run.
 * On Folia each player gets a separate task on their own entity scheduler, all queued at once.
 * Elsewhere a Bukkit timer starting one tick later walks the snapshot a few entries per tick and
 * cancels itself at the end.
 */
package de.garberel.invsync.task;

import de.garberel.invsync.InvSync;
import de.garberel.invsync.sync.SyncService;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodically saves all synchronised players. Spreads the work across ticks,
 * a few players per tick. On Folia each player is saved on its own region thread.
 */
public final class AutoSaveTask implements Runnable {
    /**
     * Caps snapshot entries visited per tick; with 12 players the timer covers 5, 5 and 2 across
     * three ticks.
     */
    private static final int PLAYERS_PER_TICK = 5;

    private final InvSync plugin;
    private final SyncService sync;

    public AutoSaveTask(final InvSync plugin, final SyncService sync) {
        this.plugin = plugin;
        this.sync = sync;
    }

    @Override
    public void run() {
        // Later ticks iterate this fixed list, so players who join after this point wait for the
        // next autosave run.
        final List<Player> players = new ArrayList<>();
        for (final Player p : this.plugin.getServer().getOnlinePlayers()) {
            if (this.sync.isSynchronised(p.getUniqueId())) {
                players.add(p);
            }
        }
        if (players.isEmpty()) {
            return;
        }

        if (this.plugin.scheduler().isFolia()) {
            for (final Player p : players) {
                this.plugin.scheduler().runAtEntity(p, () -> {
                    // The queued task runs later, so a player who quit or stopped being
                    // synchronised in the meantime is skipped.
                    if (p.isOnline() && this.sync.isSynchronised(p.getUniqueId())) {
                        this.sync.captureAndSave(p, false, "auto-save");
                    }
                });
            }
            // On Folia this logs when the tasks are queued, not after they finish, hence
            // "Auto-saving" rather than "Auto-saved".
            if (this.plugin.settings().autoSaveLog) {
                this.plugin.getLogger().info("Auto-saving " + players.size() + " player(s).");
            }
            return;
        }

        new BukkitRunnable() {
            // Keeps its position between ticks of the same timer, so each tick resumes where the
            // last one stopped.
            private int index;

            @SuppressWarnings("PMD.OnlyOneReturn")
            @Override
            public void run() {
                int processed = 0;
                while (this.index < players.size() && processed < PLAYERS_PER_TICK) {
                    final Player player = players.get(this.index++);
                    // Counted even when the player is skipped, so the cap bounds entries visited
                    // per tick, not saves performed.
                    processed++;
                    if (player.isOnline() && AutoSaveTask.this.sync.isSynchronised(player.getUniqueId())) {
                        AutoSaveTask.this.sync.captureAndSave(player, false, "auto-save");
                    }
                }
                // Stops the timer after the last entry; in the 12-player example index reaches 12
                // on the third tick.
                if (this.index >= players.size()) {
                    this.cancel();
                    if (AutoSaveTask.this.plugin.settings().autoSaveLog) {
                        AutoSaveTask.this.plugin.getLogger().info(
                                "Auto-saved " + players.size() + " player(s).");
                    }
                }
            }
        }.runTaskTimer(this.plugin, 1L, 1L);
    }
}
