/*
 * Registers this plugin with bStats and attaches custom charts that report configuration choices
 * and the number of pending local saves. Each chart's lambda reads fields of the Settings object
 * passed in, or calls the given LocalStore and EconomyService, whenever bStats asks for a value.
 * Any exception during setup is caught and logged as a warning, so a metrics failure does not stop
 * the caller.
 */
package de.garberel.invsync.metrics;

import de.garberel.invsync.config.Settings;
import de.garberel.invsync.economy.EconomyService;
import de.garberel.invsync.libs.bstats.bukkit.Metrics;
import de.garberel.invsync.libs.bstats.charts.DrilldownPie;
import de.garberel.invsync.libs.bstats.charts.SimplePie;
import de.garberel.invsync.libs.bstats.charts.SingleLineChart;
import de.garberel.invsync.storage.LocalStore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/** bStats registration and the custom charts reported with it. */
public final class BStatsSetup {

    private BStatsSetup() {}

    /**
     * Expected to be called once. The settings, localStore and economy references are captured by
     * the chart lambdas for as long as the Metrics instance lives.
     */
    public static void setup(JavaPlugin plugin, int bstatsId, Settings settings, LocalStore localStore,
                             EconomyService economy) {
        try {
            // If construction throws, no chart is registered and the catch below only logs the
            // message.
            Metrics metrics = new Metrics(plugin, bstatsId);

            // Locale.ROOT keeps lower-casing independent of the server's default locale, so an
            // enum constant such as ON_X always reports as on_x.
            metrics.addCustomChart(new SimplePie("on_timeout",
                    () -> settings.onTimeout.name().toLowerCase(Locale.ROOT)));
            // Raw milliseconds are bucketed so the pie chart has at most five slices, for example
            // 2500 becomes 1-3s.
            metrics.addCustomChart(new SimplePie("ownership_wait", () -> waitBucket(settings.ownershipWaitMs)));
            metrics.addCustomChart(new DrilldownPie("synced_sections", () -> sections(settings)));
            // Reports one of three states: not requested, requested with an active economy, or
            // requested while economy.active() is false.
            metrics.addCustomChart(new SimplePie("economy_sync", () -> {
                if (!settings.economyRequested) return "off";
                return economy.active() ? "vault" : "requested, no economy plugin";
            }));
            // The keep limit becomes the slice label, so a limit of 20 is reported as "20" and
            // disabled snapshots as "off".
            metrics.addCustomChart(new SimplePie("snapshots",
                    () -> settings.snapshotsActive() ? String.valueOf(settings.snapshotsKeep) : "off"));
            metrics.addCustomChart(new SimplePie("database_ssl", () -> settings.dbSsl ? "yes" : "no"));
            // The count is taken again from the pending directory on each submission.
            metrics.addCustomChart(new SingleLineChart("pending_writes", localStore::pendingCount));

            plugin.getLogger().info("bStats metrics enabled.");
        } catch (Exception e) {
            // getMessage() can be null, in which case the logged text ends in "null".
            plugin.getLogger().warning("bStats could not be initialized: " + e.getMessage());
        }
    }

    /**
     * Builds the two-level map that a drilldown pie expects. The outer keys are always "enabled"
     * and "disabled", even when one inner map is empty. Each of the ten section keys lands in
     * exactly one inner map, with weight 1.
     */
    static Map<String, Map<String, Integer>> sections(Settings s) {
        Map<String, Integer> on = new HashMap<>();
        Map<String, Integer> off = new HashMap<>();
        record Section(String key, boolean on) {}
        for (Section section : new Section[]{
                new Section("inventory", s.syncInventory), new Section("armor", s.syncArmor),
                new Section("offhand", s.syncOffhand), new Section("enderchest", s.syncEnderchest),
                new Section("xp", s.syncXp), new Section("health", s.syncHealth),
                new Section("hunger", s.syncHunger),
                new Section("potion-effects", s.syncPotions), new Section("status", s.syncStatus),
                new Section("gamemode", s.syncGamemode)}) {
            (section.on ? on : off).put(section.key, 1);
        }
        Map<String, Map<String, Integer>> out = new HashMap<>();
        out.put("enabled", on);
        out.put("disabled", off);
        return out;
    }

    /**
     * Upper bounds are inclusive, so 1000 gives "1s or less", 1001 gives "1-3s", 10000 gives
     * "5-10s" and 10001 gives "over 10s". Zero and negative values fall into the first bucket.
     */
    static String waitBucket(long ms) {
        if (ms <= 1000) return "1s or less";
        if (ms <= 3000) return "1-3s";
        if (ms <= 5000) return "3-5s";
        if (ms <= 10000) return "5-10s";
        return "over 10s";
    }
}
