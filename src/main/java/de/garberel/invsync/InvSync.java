/*
 * Starts and stops the inventory sync plugin. On enable it reads config.yml, opens the local file
 * store and then the database, and disables itself if either fails. It then builds the store,
 * economy and sync services, releases claims left from an unclean stop, registers listeners and
 * the command, and schedules the repeating tasks. On disable it saves every player before
 * cancelling tasks and closing the database. Settings and messages are shared through volatile
 * fields that reloadSettings replaces as whole objects.
 */
package de.garberel.invsync;

import de.garberel.invsync.command.InvSyncCommand;
import de.garberel.invsync.config.Settings;
import de.garberel.invsync.economy.EconomyService;
import de.garberel.invsync.listener.ConfigurationListener;
import de.garberel.invsync.listener.ConnectionListener;
import de.garberel.invsync.metrics.BStatsSetup;
import de.garberel.invsync.storage.Database;
import de.garberel.invsync.storage.LocalStore;
import de.garberel.invsync.storage.PlayerStore;
import de.garberel.invsync.sync.SyncService;
import de.garberel.invsync.task.AutoSaveTask;
import de.garberel.invsync.task.HeartbeatTask;
import de.garberel.invsync.task.MaintenanceTask;
import de.garberel.invsync.task.PendingRetryTask;
import de.garberel.invsync.util.Messages;
import de.garberel.invsync.util.SchedulerAdapter;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point and composition root.
 *
 * <p>The database is not optional: if it cannot be reached the plugin
 * disables itself again, because players logging in without their data would
 * later have that empty state saved over the real one.
 */
public final class InvSync extends JavaPlugin {

    /**
     * Project id passed to BStatsSetup. Metrics are only set up when the server is not Folia.
     */
    private static final int BSTATS_ID = 33584;

    /**
     * Volatile because reloadSettings swaps in a new object while scheduled tasks and async
     * command work read it through settings(), so those threads see the newest assignment.
     */
    private volatile Settings settings;
    private volatile Messages messages;

    private LocalStore localStore;
    private Database database;
    private PlayerStore store;
    private EconomyService economy;
    private SyncService sync;
    private SchedulerAdapter scheduler;

    @Override
    public void onEnable() {
        // The adapter is created first because onDisable cancels tasks through it, and the Folia
        // check for metrics depends on it.
        scheduler = new SchedulerAdapter(this);

        // Writes the bundled config.yml only if none exists yet, so getConfig has every default on
        // first start.
        saveDefaultConfig();
        settings = new Settings(getConfig());
        messages = new Messages(getConfig().getConfigurationSection("messages"));

        // 1. Local file copies (independent of the database).
        try {
            // A failure here returns before the database exists, so onDisable finds database,
            // store and sync still null.
            localStore = new LocalStore(getDataFolder());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not create the plugin folder", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 2. Database—no fallback.
        database = new Database(settings);
        try {
            // Any SQLException aborts the enable. Players must not join without their stored data.
            database.initialise();
        } catch (SQLException e) {
            reportDatabaseFailure(e);
            // The half-opened database is closed before disabling. sync is still null at this
            // point, so onDisable's shutdown save does nothing.
            database.close();
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 3. Services.
        store = new PlayerStore(database, settings);
        // Construction order follows the dependencies: the store needs the open database, and the
        // economy and sync services need the store.
        economy = EconomyService.create(this, store);
        sync = new SyncService(this, store, localStore, economy);

        // 4. Recover from an unclean previous shutdown.
        recoverFromCrash();

        // 5. Listeners.
        //
        // The configuration phase event is Paper 1.21.7+ API; without it data
        // is claimed in pre-login instead.
        boolean configurationPhase = ConfigurationListener.available();
        // The last argument is true only when the configuration phase event is missing. That tells
        // ConnectionListener to claim data in pre-login itself. Crash recovery has already run, so
        // leftover claims are gone before any login can arrive.
        getServer().getPluginManager().registerEvents(
                new ConnectionListener(this, sync, economy, !configurationPhase), this);
        if (configurationPhase) {
            getServer().getPluginManager().registerEvents(new ConfigurationListener(this, sync), this);
        } else {
            getLogger().warning("This server has no configuration phase event (Paper 1.21.7+), so data "
                    + "is claimed in pre-login. Behind a proxy that is before the previous server could "
                    + "save, and server switches will be refused until it times out. Update Paper to use "
                    + "InvSYNC behind a proxy.");
        }

        // getCommand returns null if plugin.yml does not declare the command. In that case no
        // executor is set. One instance serves as both executor and tab completer.
        PluginCommand command = getCommand("invsync");
        if (command != null) {
            InvSyncCommand executor = new InvSyncCommand(this, sync, store, localStore);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        // 6. Tasks.
        scheduleTasks();

        // Metrics are skipped on Folia. The remaining startup does not depend on them.
        if (!scheduler.isFolia()) {
            BStatsSetup.setup(this, BSTATS_ID, settings, localStore, economy);
        }

        getLogger().info("InvSYNC ready. Server id: " + store.serverId());
    }

    @Override
    public void onDisable() {
        // The null checks cover an early return from onEnable. Order matters: players are saved
        // while the scheduler and database are still open, then tasks are cancelled, and the
        // database is closed last.
        if (sync != null) {
            sync.saveAllOnShutdown();
        }
        if (scheduler != null) {
            scheduler.cancelAll();
        }
        if (database != null) {
            database.close();
        }
    }

    /**
     * Explains a failed database start in operator language.
     *
     * <p>The cause chain is walked down to the innermost exception, because
     * that is what decides whether the host is wrong, the login is wrong, or
     * the server simply is not running.
     */
    private void reportDatabaseFailure(SQLException e) {
        // Walks to the innermost cause. For example, an SQLException wrapping a ConnectException
        // ends at the ConnectException, which selects the first hint below.
        Throwable root = e;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        // A null message becomes an empty string, so the contains checks below cannot throw.
        String reason = root.getMessage() == null ? "" : root.getMessage();

        getLogger().severe("Could not reach the database at "
                + settings.dbHost + ":" + settings.dbPort + "/" + settings.dbName);
        getLogger().severe("Reason: " + root.getClass().getSimpleName() + ": " + reason);

        // The checks are tried in order and only the first match prints a hint. If none matches,
        // only the generic lines are logged.
        if (root instanceof ConnectException) {
            getLogger().severe("Nothing is listening on that address. Check that the MySQL server "
                    + "runs, and that database.host and database.port in config.yml point at it.");
        } else if (reason.contains("Access denied")) {
            getLogger().severe("The database answered but rejected the login. Check database.user "
                    + "and database.password, and that the user may connect from this host.");
        } else if (reason.contains("Unknown database")) {
            getLogger().severe("The database server is running but has no database called '"
                    + settings.dbName + "'. Create it first: CREATE DATABASE " + settings.dbName + ";");
        } else if (reason.contains("Public Key Retrieval")) {
            getLogger().severe("The database uses caching_sha2_password over an unencrypted "
                    + "connection. Set database.ssl to true, or grant the user mysql_native_password.");
        } else if (root instanceof UnknownHostException) {
            getLogger().severe("The host name could not be resolved. Check database.host in config.yml.");
        }

        getLogger().severe("InvSYNC will not start. Running without the database would let players "
                + "log in without their data, and that empty state would later be saved over the "
                + "real one.");

        // The stack trace is logged only when debug is on, so the log stays readable by default.
        if (settings.debug) {
            getLogger().log(Level.SEVERE, "Full trace (misc.debug is on)", e);
        } else {
            getLogger().severe("Set misc.debug to true in config.yml for the full stack trace.");
        }
    }

    /**
     * Releases ownership rows that this server still holds from a previous run.
     */
    private void recoverFromCrash() {
        try {
            // Returns the number of ownership rows released. Zero means the previous run stopped
            // cleanly, and nothing is logged.
            int released = store.releaseOwnAfterCrash();
            if (released > 0) {
                getLogger().warning("Released " + released + " player(s) still claimed from a "
                        + "previous run. Looks like this server did not shut down cleanly.");
            }
        } catch (SQLException e) {
            // A failure here is only logged and startup continues.
            getLogger().log(Level.WARNING, "Could not clean up ownership from the previous run", e);
        }
    }

    private void scheduleTasks() {
        if (settings.autoSaveEnabled) {
            // Converts minutes to ticks at 20 ticks per second, in long arithmetic. For example, 5
            // minutes gives 5 × 60 × 20 = 6000 ticks, used as both the first delay and the period.
            long ticks = settings.autoSaveMinutes * 60L * 20L;
            scheduler.globalTimer(new AutoSaveTask(this, sync), ticks, ticks);
        }

        // Heartbeat, async, once per second.
        scheduler.asyncTimer(new HeartbeatTask(this, sync, store, localStore), 20L, 20L);

        // Replay saves that could not reach the database.
        long retryTicks = settings.pendingRetrySeconds * 20L;
        // The first retry comes after 400 ticks (20 s), then every pendingRetrySeconds. For
        // example, 30 seconds gives a period of 600 ticks.
        scheduler.asyncTimer(new PendingRetryTask(this, store, localStore), 400L, retryTicks);

        // Expire logins that never completed.
        scheduler.globalTimer(sync::expireStaleLogins, 300L, 300L);

        // Maintenance first runs after 2400 ticks (2 minutes), then every 1,728,000 ticks (24
        // hours).
        if (settings.maintenanceEnabled) {
            scheduler.asyncTimer(new MaintenanceTask(this, store), 20L * 60L * 2L,
                    20L * 60L * 60L * 24L);
        }
    }

    /** Reloads config.yml. Database settings and the server id only take effect on restart. */
    public void reloadSettings() {
        // The file is re-read before getConfig so the new objects see the edited values. Timer
        // periods set in scheduleTasks keep their old values until restart.
        reloadConfig();
        settings = new Settings(getConfig());
        messages = new Messages(getConfig().getConfigurationSection("messages"));
        // The store keeps its own Settings reference, so it is handed the new instance. It can be
        // null if called after a failed enable.
        if (store != null) {
            store.updateSettings(settings);
        }
    }

    public Settings settings() {
        return settings;
    }

    public Messages messages() {
        return messages;
    }

    public SchedulerAdapter scheduler() {
        return scheduler;
    }
}
