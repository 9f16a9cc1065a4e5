/*
 * Builds a HikariCP connection pool from the settings and hands out pooled connections. It also
 * derives the three table names from the configured prefix and creates those tables if they are
 * missing. Pool creation is set not to fail when the database is unreachable, so connection errors
 * first surface when connection() or initialise() is called. initialise() has to have run once
 * before queries against the tables can succeed, and close() shuts the pool down.
 */
package de.garberel.invsync.storage;

import de.garberel.invsync.config.Settings;
import de.garberel.invsync.libs.hikari.HikariConfig;
import de.garberel.invsync.libs.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** Pooled connections to the shared MySQL database. */
public final class Database {

    /**
     * Kept so that each table-name method reads the prefix from the same Settings object used to
     * build the pool.
     */
    private final Settings settings;
    private final HikariDataSource source;

    public Database(Settings settings) {
        this.settings = settings;

        HikariConfig config = new HikariConfig();
        config.setPoolName("InvSYNC-pool");
        config.setJdbcUrl(settings.jdbcUrl());
        config.setUsername(settings.dbUser);
        config.setPassword(settings.dbPassword);
        // resolveDriver throws IllegalStateException when no candidate loads, which aborts this
        // constructor before any pool exists.
        config.setDriverClassName(resolveDriver());
        config.setMaximumPoolSize(settings.poolSize);
        // One idle connection is kept open even when the pool is otherwise unused.
        config.setMinimumIdle(1);
        // How long, in milliseconds, getConnection waits for a free or new connection before
        // throwing SQLException.
        config.setConnectionTimeout(settings.connectionTimeoutMs);
        // 600000 ms is ten minutes. Connections older than that are retired and replaced.
        config.setMaxLifetime(600_000L);
        // 180000 ms is three minutes. Idle connections above the minimum of one are closed after
        // that.
        config.setIdleTimeout(180_000L);
        // Hikari logs a warning when a borrowed connection is held for more than 30000 ms (thirty
        // seconds) without being closed.
        config.setLeakDetectionThreshold(30_000L);
        // Do not fail pool creation when the database is unreachable.
        config.setInitializationFailTimeout(-1L);

        // Starts the pool. Because the initialisation fail timeout is -1, an unreachable database
        // does not make this constructor throw.
        this.source = new HikariDataSource(config);
    }

    /** Returns the first driver class from the candidates that can be loaded. */
    private static String resolveDriver() {
        // Tried in array order. The first name that Class.forName can load is returned.
        String[] candidates = {
                "de.garberel.invsync.libs.mysql.cj.jdbc.Driver",
                "de.garberel.invsync.libs.mysql.cj.jdbc.Driver"
        };
        for (String candidate : candidates) {
            try {
                Class.forName(candidate);
                return candidate;
            } catch (ClassNotFoundException ignored) {
                // try the next candidate
            }
        }
        // Reached only when every candidate throws ClassNotFoundException.
        throw new IllegalStateException("No MySQL driver on the classpath");
    }

    public Connection connection() throws SQLException {
        // Callers must close the returned connection, as the try-with-resources blocks here do, so
        // that it goes back to the pool.
        return source.getConnection();
    }

    /**
     * The prefix is prepended unchanged, so a prefix of "inv_" gives "inv_players".
     */
    public String playersTable() {
        return settings.tablePrefix + "players";
    }

    public String snapshotsTable() {
        return settings.tablePrefix + "snapshots";
    }

    public String economyLogTable() {
        return settings.tablePrefix + "economy_log";
    }

    /**
     * CREATE TABLE IF NOT EXISTS makes this safe to repeat, but tables that already exist are left
     * unaltered. All three statements run in order on one connection, and if one throws, the
     * tables after it are not created.
     */
    public void initialise() throws SQLException {
        try (Connection connection = connection();
             Statement statement = connection.createStatement()) {
            // revision counts saves, and holder with held_since records which server owns the row
            // and since when. The holder and last_seen indexes serve lookups by owner and the
            // inactivity cleanup.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS %s (
                      uuid          CHAR(36)     NOT NULL PRIMARY KEY,
                      name          VARCHAR(16)  NULL,
                      revision      BIGINT       NOT NULL DEFAULT 0,
                      data_version  INT          NOT NULL DEFAULT 0,
                      holder        VARCHAR(64)  NULL,
                      held_since    BIGINT       NULL,
                      payload       MEDIUMBLOB   NULL,
                      last_seen     BIGINT       NOT NULL DEFAULT 0,
                      INDEX idx_holder (holder),
                      INDEX idx_last_seen (last_seen)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
                    """.formatted(playersTable()));

            // The (uuid, created_at) index serves a per-player, newest-first listing and pruning.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS %s (
                      id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
                      uuid        CHAR(36)     NOT NULL,
                      reason      VARCHAR(32)  NOT NULL,
                      payload     MEDIUMBLOB   NOT NULL,
                      created_at  BIGINT       NOT NULL,
                      INDEX idx_uuid_created (uuid, created_at)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
                    """.formatted(snapshotsTable()));

            // before_value and after_value are nullable DECIMAL(20,4), so a log entry may lack
            // either amount.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS %s (
                      id           BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
                      uuid         CHAR(36)      NOT NULL,
                      server       VARCHAR(64)   NOT NULL,
                      before_value DECIMAL(20,4) NULL,
                      after_value  DECIMAL(20,4) NULL,
                      note         VARCHAR(128)  NOT NULL,
                      created_at   BIGINT        NOT NULL,
                      INDEX idx_uuid_created (uuid, created_at)
                    ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
                    """.formatted(economyLogTable()));
        }
    }

    /**
     * The isClosed check makes repeated calls do nothing after the first.
     */
    public void close() {
        if (!source.isClosed()) {
            source.close();
        }
    }
}
