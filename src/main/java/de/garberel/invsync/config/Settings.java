/*
 * Reads a Bukkit configuration section once, in the constructor, and freezes every value into
 * public final fields. Each value gets a default, and many get a lower bound. Three private
 * helpers do the harder parsing: one resolves the server id, one strips the table prefix down to
 * identifier characters, and one maps hyphenated, case-insensitive strings onto enum constants
 * with a fallback. `snapshotsActive` and `jdbcUrl` combine fields at call time. Because every
 * field is final, picking up changed configuration requires constructing a new instance.
 */
package de.garberel.invsync.config;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

/**
 * One immutable, validated view of the plugin configuration.
 */
public final class Settings {

    /**
     * Selected by ownership.on-timeout through enumOf, so only "takeover" in any case matches
     * TAKEOVER, while "take-over" becomes TAKE_OVER, matches nothing and falls back to DENY.
     */
    public enum OnTimeout { DENY, TAKEOVER }

    public enum OnLoadError { DENY, LOCAL }

    /**
     * The config value "allow-no-sync" reaches ALLOW_NO_SYNC because enumOf turns hyphens into
     * underscores.
     */
    public enum OnDatabaseError { DENY, ALLOW_NO_SYNC }

    // server
    public final String serverId;

    // database
    public final String dbHost;
    public final int dbPort;
    public final String dbName;
    public final String dbUser;
    public final String dbPassword;
    /** Validated: letters, digits and underscore only, safe to embed in SQL. */
    public final String tablePrefix;
    public final boolean dbSsl;
    public final int poolSize;
    public final long connectionTimeoutMs;

    // sync
    public final boolean syncInventory;
    public final boolean syncArmor;
    public final boolean syncOffhand;
    public final boolean syncEnderchest;
    public final boolean syncXp;
    public final boolean syncHealth;
    public final boolean syncHunger;
    public final boolean syncPotions;
    public final boolean syncStatus;
    public final boolean syncGamemode;

    // ownership
    public final long ownershipWaitMs;
    public final long ownershipStaleAfterMs;
    public final OnTimeout onTimeout;

    public final OnLoadError onLoadError;
    public final OnDatabaseError onDatabaseError;
    public final boolean localBackupBeforeApply;
    public final int pendingRetrySeconds;

    public final boolean autoSaveEnabled;
    public final int autoSaveMinutes;
    public final boolean autoSaveLog;

    public final boolean snapshotsEnabled;
    public final int snapshotsKeep;

    public final boolean maintenanceEnabled;
    public final int maintenanceInactiveDays;

    public final boolean soundOnSync;
    public final boolean debug;

    public final boolean economyRequested;
    public final boolean economyEnabled;
    public final long economySettleTimeoutMs;
    public final int economySettleIntervalTicks;
    public final boolean economyKickOnFailure;
    public final boolean economyAudit;
    public final BigDecimal economyTolerance;

    public Settings(ConfigurationSection c) {
        // The empty default makes resolveServerId fall back to a host-and-port id.
        this.serverId = resolveServerId(c.getString("server-id", ""));

        this.dbHost = c.getString("database.host", "127.0.0.1");
        this.dbPort = c.getInt("database.port", 3306);
        this.dbName = c.getString("database.name", "invsync");
        this.dbUser = c.getString("database.user", "root");
        this.dbPassword = c.getString("database.password", "");
        // Only letters, digits and underscores survive, so "my-prefix!" becomes "myprefix", and a
        // value with none of them, such as "---", becomes "invsync_".
        this.tablePrefix = sanitiseIdentifier(c.getString("database.table-prefix", "invsync_"));
        this.dbSsl = c.getBoolean("database.ssl", false);
        // The pool has at least two connections, so a configured 0 or 1 becomes 2.
        this.poolSize = Math.max(2, c.getInt("database.pool-size", 6));
        this.connectionTimeoutMs = Math.max(1000L, c.getLong("database.connection-timeout", 5000L));

        this.syncInventory = c.getBoolean("sync.inventory", true);
        this.syncArmor = c.getBoolean("sync.armor", true);
        this.syncOffhand = c.getBoolean("sync.offhand", true);
        this.syncEnderchest = c.getBoolean("sync.enderchest", true);
        this.syncXp = c.getBoolean("sync.xp", true);
        this.syncHealth = c.getBoolean("sync.health", true);
        this.syncHunger = c.getBoolean("sync.hunger", true);
        this.syncPotions = c.getBoolean("sync.potion-effects", true);
        this.syncStatus = c.getBoolean("sync.status", true);
        this.syncGamemode = c.getBoolean("sync.gamemode", false);

        // A negative wait is clamped to 0, which makes the smallest possible stale threshold below
        // 1000 ms.
        this.ownershipWaitMs = Math.max(0L, c.getLong("ownership.wait-ms", 3000L));
        long stale = c.getLong("ownership.stale-after-ms", 60000L);
        // The stale threshold is never shorter than twice the wait time plus
        // one second.
        this.ownershipStaleAfterMs = Math.max(ownershipWaitMs * 2 + 1000, stale);
        // A missing or unrecognised value yields DENY, as do the two safety enums below.
        this.onTimeout = enumOf(OnTimeout.class, c.getString("ownership.on-timeout"), OnTimeout.DENY);

        this.onLoadError = enumOf(OnLoadError.class, c.getString("safety.on-load-error"), OnLoadError.DENY);
        this.onDatabaseError = enumOf(OnDatabaseError.class,
                c.getString("safety.on-database-error"), OnDatabaseError.DENY);
        this.localBackupBeforeApply = c.getBoolean("safety.local-backup-before-apply", true);
        this.pendingRetrySeconds =
                Math.max(10, c.getInt("safety.pending-retry-seconds", 60));

        this.autoSaveEnabled = c.getBoolean("auto-save.enabled", true);
        this.autoSaveMinutes = Math.max(1, c.getInt("auto-save.interval-minutes", 3));
        this.autoSaveLog = c.getBoolean("auto-save.log", false);

        this.snapshotsEnabled = c.getBoolean("snapshots.enabled", true);
        // Zero is allowed and turns snapshotsActive off even when snapshots.enabled is true.
        this.snapshotsKeep = Math.max(0, c.getInt("snapshots.keep-per-player", 10));

        this.maintenanceEnabled = c.getBoolean("maintenance.enabled", false);
        this.maintenanceInactiveDays = Math.max(1, c.getInt("maintenance.inactive-days", 60));

        this.soundOnSync = c.getBoolean("misc.sound-on-sync", true);
        this.debug = c.getBoolean("misc.debug", false);

        this.economyRequested = c.getBoolean("economy.enabled", false);
        boolean acknowledged = c.getBoolean("economy.i-understand-offline-changes-are-lost", false);
        // Economy runs only when both flags are true; economyRequested keeps the raw request, so a
        // request without the acknowledgement can be told apart from economy being switched off.
        this.economyEnabled = economyRequested && acknowledged;
        this.economySettleTimeoutMs = Math.max(1000L, c.getLong("economy.settle-timeout-ms", 5000L));
        this.economySettleIntervalTicks =
                Math.max(1, c.getInt("economy.settle-interval-ticks", 10));
        this.economyKickOnFailure =
                "kick".equalsIgnoreCase(c.getString("economy.on-settle-failure", "keep-local"));
        this.economyAudit = c.getBoolean("economy.audit-log", true);
        // The text is parsed by the BigDecimal string constructor, so a non-numeric value makes
        // this constructor throw NumberFormatException.
        this.economyTolerance = new BigDecimal(c.getString("economy.tolerance", "0.0001"));
    }

    public boolean snapshotsActive() {
        // Requires both the switch and a positive keep count.
        return snapshotsEnabled && snapshotsKeep > 0;
    }

    public String jdbcUrl() {
        return "jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName
                + "?useSSL=" + dbSsl
                + (dbSsl ? "" : "&allowPublicKeyRetrieval=true")
                + "&characterEncoding=utf8&useUnicode=true&rewriteBatchedStatements=true";
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    /** The table prefix ends up in SQL, so it must be a known-safe
     * identifier — never a raw config string. */
    private static String sanitiseIdentifier(String raw) {
        // Null is treated like an empty string, so it also ends up as the default prefix.
        String cleaned = raw == null ? "" : raw.replaceAll("[^A-Za-z0-9_]", "");
        return cleaned.isEmpty() ? "invsync_" : cleaned;
    }

    private static String resolveServerId(String configured) {
        // A configured id is used trimmed; blank or whitespace-only values fall through to the
        // generated id.
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }
        String host;
        try {
            // Produces ids like "hostname:25565"; if the local host name cannot be resolved, the
            // literal "server" takes its place.
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "server";
        }
        return host + ":" + Bukkit.getPort();
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String raw, E fallback) {
        if (raw == null) {
            return fallback;
        }
        // Locale.ROOT keeps uppercasing independent of the JVM locale, and " take-over "
        // normalises to "TAKE_OVER" before being compared with constant names.
        String normalised = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(normalised)) {
                return constant;
            }
        }
        return fallback;
    }
}
