/*
 * Coordinates which server owns each player's row through the holder and held_since columns, and
 * stores the player's payload, snapshots and economy log. acquire claims a row, heartbeat
 * refreshes held_since so that other servers do not treat the claim as stale, save writes only
 * while this server is still the holder and can release in the same statement, and release gives
 * the row up. Another server may take a row over once held_since is older than the configured
 * stale age. Each method borrows its own pooled connection and closes it, so no transaction spans
 * two calls.
 */
package de.garberel.invsync.storage;

import de.garberel.invsync.config.Settings;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * All database access: ownership (lock) handling, loading and saving player
 * data, snapshots, economy log and housekeeping.
 */
public final class PlayerStore {

    private final Database database;
    /**
     * Fixed at construction; updateSettings does not change it, so ownership already written under
     * this id keeps matching.
     */
    private final String serverId;
    /**
     * Volatile so that a Settings object swapped in by updateSettings is seen by threads that call
     * the store later.
     */
    private volatile Settings settings;

    /**
     * TAKEN_FIRST_JOIN means a new row was inserted, TAKEN means an existing row was claimed, and
     * BUSY means another server holds a claim that is not yet stale.
     */
    public enum Ownership { TAKEN_FIRST_JOIN, TAKEN, BUSY }

    public record StoredPlayer(long revision, int dataVersion, byte[] payload) {
        public boolean hasData() {
            // The first-join insert leaves revision at 0 and payload NULL, so such a row counts as
            // having no data until its first save.
            return revision > 0 && payload != null && payload.length > 0;
        }
    }

    public record SnapshotInfo(long id, String reason, long createdAt) {}

    public PlayerStore(Database database, Settings settings) {
        this.database = database;
        this.settings = settings;
        this.serverId = settings.serverId;
    }

    public void updateSettings(Settings settings) {
        this.settings = settings;
    }

    public String serverId() {
        return serverId;
    }

    /** Tries to take ownership of the player's data for this server. */
    public Ownership acquire(UUID uuid, String name) throws SQLException {
        // One timestamp serves held_since, last_seen and the stale cutoff, so all three agree.
        long now = System.currentTimeMillis();
        try (Connection connection = database.connection()) {
            // First join: insert the row with this server as owner.
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT IGNORE INTO " + database.playersTable()
                            + " (uuid, name, revision, data_version, holder, held_since, last_seen)"
                            + " VALUES (?, ?, 0, 0, ?, ?, ?)")) {
                insert.setString(1, uuid.toString());
                insert.setString(2, name);
                insert.setString(3, serverId);
                insert.setLong(4, now);
                insert.setLong(5, now);
                // INSERT IGNORE skips the row when the uuid primary key already exists, and the
                // update count is then 0, so control falls through to the claim below.
                if (insert.executeUpdate() == 1) {
                    return Ownership.TAKEN_FIRST_JOIN;
                }
            }

            // Claim existing data if free, already ours, or the owner went stale.
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE " + database.playersTable()
                            + " SET holder = ?, held_since = ?, name = ?"
                            + " WHERE uuid = ? AND (holder IS NULL OR holder = ? OR held_since < ?)")) {
                update.setString(1, serverId);
                update.setLong(2, now);
                update.setString(3, name);
                update.setString(4, uuid.toString());
                update.setString(5, serverId);
                // Example: with a stale age of 60000 ms and now = 1000000, the cutoff is 940000. A
                // holder whose held_since is 930000 is taken over, while one at 950000 gives BUSY.
                update.setLong(6, now - settings.ownershipStaleAfterMs);
                // Because the condition also accepts holder = serverId, a server that already owns
                // the row gets TAKEN again rather than BUSY.
                return update.executeUpdate() == 1 ? Ownership.TAKEN : Ownership.BUSY;
            }
        }
    }

    /** Takes ownership unconditionally. */
    public void forceAcquire(UUID uuid) throws SQLException {
        // There is no holder condition, so a claim by any other server is overwritten. If no row
        // exists for the uuid, nothing changes and no error is raised.
        long now = System.currentTimeMillis();
        try (Connection connection = database.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE " + database.playersTable()
                             + " SET holder = ?, held_since = ? WHERE uuid = ?")) {
            statement.setString(1, serverId);
            statement.setLong(2, now);
            statement.setString(3, uuid.toString());
            statement.executeUpdate();
        }
    }

    /**
     * The holder = serverId condition leaves a claim made by another server untouched.
     */
    public void release(UUID uuid) throws SQLException {
        try (Connection connection = database.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE " + database.playersTable()
                             + " SET holder = NULL, held_since = NULL"
                             + " WHERE uuid = ? AND holder = ?")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, serverId);
            statement.executeUpdate();
        }
    }

    /** Clears the ownership no matter which server holds it. */
    public boolean forceRelease(UUID uuid) throws SQLException {
        try (Connection connection = database.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE " + database.playersTable()
                             + " SET holder = NULL, held_since = NULL WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            // Returns whether the update count was exactly one. A uuid with no row gives false.
            return statement.executeUpdate() == 1;
        }
    }

    /** Releases every lock held by this server. */
    public int releaseOwnAfterCrash() throws SQLException {
        try (Connection connection = database.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE " + database.playersTable()
                             + " SET holder = NULL, held_since = NULL WHERE holder = ?")) {
            // Clears every row still claimed under this serverId and returns how many rows the
            // update reported.
            statement.setString(1, serverId);
            return statement.executeUpdate();
        }
    }

    /** Refreshes held_since for the given players held by this server, keeping the ownerships from going stale. */
    public int heartbeat(Collection<UUID> uuids) throws SQLException {
        // An empty collection returns 0 without borrowing a connection.
        if (uuids.isEmpty()) {
            return 0;
        }
        List<UUID> list = new ArrayList<>(uuids);
        long now = System.currentTimeMillis();
        int touched = 0;
        try (Connection connection = database.connection()) {
            // Batches of at most 500 keep the number of placeholders bounded. For example, 1203
            // uuids run as three updates of 500, 500 and 203.
            for (int from = 0; from < list.size(); from += 500) {
                List<UUID> chunk = list.subList(from, Math.min(list.size(), from + 500));
                // For a chunk of three uuids this yields "?,?,?".
                String marks = String.join(",", Collections.nCopies(chunk.size(), "?"));
                try (PreparedStatement statement = connection.prepareStatement(
                        "UPDATE " + database.playersTable()
                                + " SET held_since = ? WHERE holder = ? AND uuid IN (" + marks + ")")) {
                    statement.setLong(1, now);
                    statement.setString(2, serverId);
                    for (int i = 0; i < chunk.size(); i++) {
                        // Parameters 1 and 2 are the timestamp and serverId, so the uuid
                        // placeholders start at index 3.
                        statement.setString(3 + i, chunk.get(i).toString());
                    }
                    // Only rows still held by this server are counted, so a claim already taken
                    // over elsewhere is not refreshed.
                    touched += statement.executeUpdate();
                }
            }
        }
        return touched;
    }

    /** The server currently listed as owner, or null. */
    public String holderOf(UUID uuid) throws SQLException {
        try (Connection connection = database.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT holder FROM " + database.playersTable() + " WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                // Returns null both when there is no row and when the row's holder is NULL.
                return result.next() ? result.getString("holder") : null;
            }
        }
    }

    public StoredPlayer load(UUID uuid) throws SQLException {
        try (Connection connection = database.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT revision, data_version, payload FROM " + database.playersTable()
                             + " WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    // A missing row gives null, which is different from a StoredPlayer whose
                    // hasData() is false.
                    return null;
                }
                // getBytes returns null for a NULL payload, and hasData() accounts for that.
                return new StoredPlayer(result.getLong("revision"),
                        result.getInt("data_version"), result.getBytes("payload"));
            }
        }
    }

    /**
     * Compare-and-swap save: writes only if this server is still the owner.
     * Returns false when the conditional update matched nothing, i.e. the
     * ownership was lost; the data was then not saved.
     */
    public boolean save(UUID uuid, String name, byte[] payload, int dataVersion, boolean release) throws SQLException {
        try (Connection connection = database.connection();
             // revision increases by exactly one per save.
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE " + database.playersTable()
                             + " SET name = ?, payload = ?, data_version = ?, revision = revision + 1,"
                             + "     last_seen = ?, holder = ?, held_since = ?"
                             + " WHERE uuid = ? AND holder = ?")) {
            long now = System.currentTimeMillis();
            statement.setString(1, name);
            statement.setBytes(2, payload);
            statement.setInt(3, dataVersion);
            statement.setLong(4, now);
            // Releasing in the same statement as the write leaves no gap in which the data is
            // saved but still claimed.
            if (release) {
                statement.setNull(5, java.sql.Types.VARCHAR);
                statement.setNull(6, java.sql.Types.BIGINT);
            } else {
                // Without release, the claim is kept and held_since is refreshed, just as a
                // heartbeat would do.
                statement.setString(5, serverId);
                statement.setLong(6, now);
            }
            statement.setString(7, uuid.toString());
            statement.setString(8, serverId);
            // On success revision rises by one, for example from 4 to 5.
            return statement.executeUpdate() == 1;
        }
    }

    /** Adds a snapshot and prunes to the configured limit. */
    public void addSnapshot(UUID uuid, byte[] payload, String reason) throws SQLException {
        // Returns early, without borrowing a connection, when snapshots are disabled.
        if (!settings.snapshotsActive()) {
            return;
        }
        try (Connection connection = database.connection()) {
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO " + database.snapshotsTable()
                            + " (uuid, reason, payload, created_at) VALUES (?, ?, ?, ?)")) {
                insert.setString(1, uuid.toString());
                insert.setString(2, reason);
                insert.setBytes(3, payload);
                insert.setLong(4, System.currentTimeMillis());
                insert.executeUpdate();
            }
            // Prune oldest entries beyond the limit.
            try (PreparedStatement prune = connection.prepareStatement(
                    "DELETE FROM " + database.snapshotsTable()
                            + " WHERE uuid = ? AND id NOT IN ("
                            + "SELECT id FROM (SELECT id FROM " + database.snapshotsTable()
                            + " WHERE uuid = ? ORDER BY created_at DESC LIMIT ?) keep)")) {
                // MySQL does not accept LIMIT inside an IN subquery, nor selecting from the table
                // being deleted from. The derived table named keep works around both. Example:
                // with a keep limit of 3 and five rows, the two oldest are deleted.
                prune.setString(1, uuid.toString());
                prune.setString(2, uuid.toString());
                // The limit is read from the current settings, so lowering it prunes the extra
                // rows on the player's next snapshot.
                prune.setInt(3, settings.snapshotsKeep);
                prune.executeUpdate();
            }
        }
    }

    /**
     * Returns the entries newest first and without payloads. A player with no snapshots gives an
     * empty list.
     */
    public List<SnapshotInfo> listSnapshots(UUID uuid) throws SQLException {
        List<SnapshotInfo> result = new ArrayList<>();
        try (Connection connection = database.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT id, reason, created_at FROM " + database.snapshotsTable()
                             + " WHERE uuid = ? ORDER BY created_at DESC")) {
            statement.setString(1, uuid.toString());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.add(new SnapshotInfo(rows.getLong("id"), rows.getString("reason"),
                            rows.getLong("created_at")));
                }
            }
        }
        return result;
    }

    public byte[] snapshotPayload(UUID uuid, long id) throws SQLException {
        try (Connection connection = database.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT payload FROM " + database.snapshotsTable()
                             + " WHERE id = ? AND uuid = ?")) {
            statement.setLong(1, id);
            statement.setString(2, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getBytes("payload") : null;
            }
        }
    }

    /** Removes rows of unheld players that have been inactive for too long. */
    public int removeInactive(int days) throws SQLException {
        // The L suffix makes the multiplication use long. For example, 30 days is 2592000000 ms,
        // which is beyond the int range.
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        try (Connection connection = database.connection()) {
            // Snapshots are deleted first because they are found through a join on the player
            // rows, which the next statement removes. Rows with last_seen of 0 are excluded from
            // both deletes.
            try (PreparedStatement snapshots = connection.prepareStatement(
                    "DELETE s FROM " + database.snapshotsTable() + " s JOIN "
                            + database.playersTable() + " p ON p.uuid = s.uuid"
                            + " WHERE p.holder IS NULL AND p.last_seen > 0 AND p.last_seen < ?")) {
                snapshots.setLong(1, cutoff);
                snapshots.executeUpdate();
            }
            try (PreparedStatement players = connection.prepareStatement(
                    "DELETE FROM " + database.playersTable()
                            + " WHERE holder IS NULL AND last_seen > 0 AND last_seen < ?")) {
                players.setLong(1, cutoff);
                // The count returned covers only deleted player rows, not snapshots.
                return players.executeUpdate();
            }
        }
    }

    /** Finds the UUID last recorded for a name. */
    public UUID findUuid(String name) throws SQLException {
        // Names are not unique, so the row with the newest last_seen wins.
        try (Connection connection = database.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT uuid FROM " + database.playersTable()
                             + " WHERE name = ? ORDER BY last_seen DESC LIMIT 1")) {
            statement.setString(1, name);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return null;
                }
                try {
                    // A malformed stored uuid gives null instead of an exception.
                    return UUID.fromString(result.getString("uuid"));
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
    }

    public void logEconomy(UUID uuid, BigDecimal before, BigDecimal after, String note) throws SQLException {
        try (Connection connection = database.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "INSERT INTO " + database.economyLogTable()
                             + " (uuid, server, before_value, after_value, note, created_at)"
                             + " VALUES (?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, serverId);
            statement.setBigDecimal(3, before);
            statement.setBigDecimal(4, after);
            // The note is cut to 128 characters to fit the VARCHAR(128) column. A null note throws
            // NullPointerException here.
            statement.setString(5, note.length() > 128 ? note.substring(0, 128) : note);
            statement.setLong(6, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }

    public int countPlayers() throws SQLException {
        try (Connection connection = database.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT COUNT(*) FROM " + database.playersTable());
             ResultSet result = statement.executeQuery()) {
            // Falls back to 0 if the count query returns no row.
            return result.next() ? result.getInt(1) : 0;
        }
    }
}
