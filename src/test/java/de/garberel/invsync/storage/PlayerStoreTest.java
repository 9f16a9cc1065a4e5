/*
 * Runs PlayerStore against a live database. Two stores, for server ids A and B, share one set of
 * tables and act as two servers. The tables are dropped and created once for the whole class, so
 * rows left by one test stay visible to the others. The helpers column and set read and write a
 * player row directly, which lets tests backdate held_since or last_seen to make claims stale or
 * players inactive.
 */
package de.garberel.invsync.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garberel.invsync.config.Settings;
import de.garberel.invsync.storage.PlayerStore.Ownership;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Against the MariaDB of the README, in tables of its own. */
final class PlayerStoreTest {

    static Database database;
    static PlayerStore a;
    static PlayerStore b;

    /**
     * The snapshot pruning test relies on keep-per-player being 3.
     */
    static Settings settings(String serverId) {
        return new Settings(YamlConfiguration.loadConfiguration(new StringReader("server-id: " + serverId + "\n"
                + "database: {user: invsync, password: invsync, table-prefix: store_test_}\n"
                + "snapshots: {keep-per-player: 3}")));
    }

    @BeforeAll
    static void createTables() throws Exception {
        database = new Database(settings("A"));
        try (Connection connection = database.connection(); Statement statement = connection.createStatement()) {
            for (String table : List.of(database.playersTable(), database.snapshotsTable(), database.economyLogTable())) {
                statement.executeUpdate("DROP TABLE IF EXISTS " + table);
            }
        }
        // initialise is called twice, so it must succeed on tables that already exist.
        database.initialise();
        database.initialise();
        a = new PlayerStore(database, settings("A"));
        b = new PlayerStore(database, settings("B"));
    }

    @AfterAll
    static void close() {
        database.close();
    }

    static Object column(UUID uuid, String column) throws Exception {
        try (Connection connection = database.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT " + column + " FROM " + database.playersTable() + " WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                // Returns the string no row when the player has no row, which is distinct from a
                // null column value.
                return result.next() ? result.getObject(1) : "no row";
            }
        }
    }

    /**
     * Column names are pasted into the SQL text, so only the literal names written in these tests
     * belong here.
     */
    static void set(UUID uuid, String column, Object value) throws Exception {
        try (Connection connection = database.connection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE " + database.playersTable() + " SET " + column + " = ? WHERE uuid = ?")) {
            statement.setObject(1, value);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        }
    }

    @Test
    void claimsGoToTheFirstServerUntilReleasedOrStale() throws Exception {
        UUID uuid = UUID.randomUUID();
        // The first claim on a new player reports a first join. A repeat by the same server gives
        // TAKEN, and the other server gets BUSY.
        assertEquals(Ownership.TAKEN_FIRST_JOIN, a.acquire(uuid, "Alex"));
        assertEquals(Ownership.TAKEN, a.acquire(uuid, "Alex"));
        assertEquals(Ownership.BUSY, b.acquire(uuid, "Alex"));
        set(uuid, "held_since", 1L);
        // held_since was backdated to 1, so the claim counts as stale and B takes it over.
        assertEquals(Ownership.TAKEN, b.acquire(uuid, "Alex"));
        assertEquals("B", column(uuid, "holder"));
    }

    @Test
    void savesNeedTheClaimAndCountRevisions() throws Exception {
        UUID uuid = UUID.randomUUID();
        a.acquire(uuid, "Bea");
        assertTrue(a.save(uuid, "Bea", new byte[] {1}, 3700, false));
        assertTrue(a.save(uuid, "Bea", new byte[] {2}, 3700, false));
        assertEquals(2L, a.load(uuid).revision());
        // B forces the claim away from A, so A's next save is refused and the revision stays 2.
        b.forceAcquire(uuid);
        assertFalse(a.save(uuid, "Bea", new byte[] {3}, 3700, true));
        assertEquals(2L, b.load(uuid).revision());
        // A last argument of true also releases the claim, as the null holder shows. The stored
        // data version becomes 3701.
        assertTrue(b.save(uuid, "Bea", new byte[] {4}, 3701, true));
        assertNull(column(uuid, "holder"));
        assertEquals(3701, b.load(uuid).dataVersion());
    }

    @Test
    void releasesClearOnlyTheirOwnClaimUnlessForced() throws Exception {
        UUID uuid = UUID.randomUUID();
        a.acquire(uuid, "Cid");
        // B does not hold the claim, so its release leaves A as holder. forceRelease clears the
        // claim anyway.
        b.release(uuid);
        assertEquals("A", column(uuid, "holder"));
        assertTrue(b.forceRelease(uuid));
        assertNull(column(uuid, "holder"));

        UUID other = UUID.randomUUID();
        a.acquire(uuid, "Cid");
        a.acquire(other, "Dee");
        // The check is at least 2, not exactly 2, because rows that other tests left claimed by A
        // are in the same tables.
        assertTrue(a.releaseOwnAfterCrash() >= 2);
        assertNull(column(uuid, "holder"));
        assertNull(column(other, "holder"));
    }

    @Test
    void heartbeatRefreshesOnlyOwnClaims() throws Exception {
        UUID ours = UUID.randomUUID();
        UUID theirs = UUID.randomUUID();
        a.acquire(ours, "Eve");
        b.acquire(theirs, "Fay");
        set(ours, "held_since", 1L);
        set(theirs, "held_since", 1L);
        // Only the row claimed by A is refreshed, hence a count of 1, and B's row keeps held_since
        // 1.
        assertEquals(1, a.heartbeat(List.of(ours, theirs)));
        assertTrue((Long) column(ours, "held_since") > 1L);
        assertEquals(1L, column(theirs, "held_since"));
    }

    @Test
    void snapshotsArePrunedAndListedNewestFirst() throws Exception {
        UUID uuid = UUID.randomUUID();
        // Five snapshots meet a limit of three, so r1 and r2 are pruned. The rest come newest
        // first, so index 2 holds payload byte 3.
        for (int i = 1; i <= 5; i++) {
            a.addSnapshot(uuid, new byte[] {(byte) i}, "r" + i);
            Thread.sleep(2);
        }
        List<PlayerStore.SnapshotInfo> snapshots = a.listSnapshots(uuid);
        assertEquals(List.of("r5", "r4", "r3"), snapshots.stream().map(PlayerStore.SnapshotInfo::reason).toList());
        assertEquals(3, a.snapshotPayload(uuid, snapshots.get(2).id())[0]);
    }

    @Test
    void maintenanceRemovesOnlyInactiveUnheldPlayers() throws Exception {
        UUID held = UUID.randomUUID();
        UUID inactive = UUID.randomUUID();
        UUID neverSeen = UUID.randomUUID();
        UUID recent = UUID.randomUUID();
        for (UUID uuid : List.of(held, inactive, neverSeen, recent)) {
            a.acquire(uuid, "Gus");
            // Every player except held saves with release set to true, so held keeps its claim.
            a.save(uuid, "Gus", new byte[] {1}, 3700, uuid != held);
        }
        set(held, "last_seen", 1L);
        set(inactive, "last_seen", 1L);
        set(neverSeen, "last_seen", 0L);
        a.addSnapshot(inactive, new byte[] {1}, "quit");
        // Only inactive is both seen long ago and unclaimed, so its row and snapshot go. held is
        // old but still claimed, neverSeen has last_seen 0, and recent was just seen, so all three
        // stay.
        a.removeInactive(1);
        assertEquals("no row", column(inactive, "uuid"));
        assertTrue(a.listSnapshots(inactive).isEmpty());
        for (UUID uuid : List.of(held, neverSeen, recent)) {
            assertEquals(uuid.toString(), column(uuid, "uuid"));
        }
    }

    @Test
    void nameLookupTakesTheMostRecentlySeenPlayer() throws Exception {
        UUID older = UUID.randomUUID();
        UUID newer = UUID.randomUUID();
        a.acquire(older, "Hal");
        a.acquire(newer, "Hal");
        set(older, "last_seen", 2000L);
        set(newer, "last_seen", 3000L);
        // Both rows are named Hal, and the one with the larger last_seen, 3000, wins.
        assertEquals(newer, a.findUuid("Hal"));
        assertNull(a.findUuid("Nobody"));
    }
}
