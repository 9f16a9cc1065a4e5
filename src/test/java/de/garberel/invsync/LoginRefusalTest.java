/*
 * Each test starts servers set to one refusal policy, puts the player's row into a state through a
 * store claim or a direct SQL update, and then logs the player in. A join whose future yields null
 * is a refused login, and the kick reason is then found in the console output. A non-null player
 * means the login was let in, and the holder column shows whether this server claimed the row. The
 * policies covered are a claim held elsewhere, a newer data version, an unreadable payload, a
 * missing players table and the bypass permission.
 */
package de.garberel.invsync;

import static de.garberel.invsync.Harness.await;
import static de.garberel.invsync.Harness.files;
import static de.garberel.invsync.Harness.printed;
import static de.garberel.invsync.Harness.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Logins that are refused or let in unsynchronised. */
final class LoginRefusalTest {

    @RegisterExtension
    static final Harness h = new Harness("refusal_");

    /** A player who has played once on the server and left, so their row holds data and is free. */
    static void played(Server server, String name) throws Exception {
        h.joined(server, name);
        server.quit(name);
        await("the quit save", () -> Long.valueOf(2).equals(h.column(name, "revision")) && h.column(name, "holder") == null);
    }

    @Test
    void dataHeldByALiveServerIsRefusedOrTakenOver() throws Exception {
        // The short wait of 300 ms lets the login give up on the held claim quickly.
        Server deny = h.start("deny", "ownership.wait-ms", 300);
        Server takeover = h.start("takeover", "ownership.wait-ms", 300, "ownership.on-timeout", "takeover");
        // Server Z never runs, but its claim is recent, so both servers treat the row as held.
        h.store("Z").acquire(Server.offlineUuid("Dan"), "Dan");
        assertNull(deny.join("Dan").get());
        assertTrue(printed(deny, "Dan lost connection: Your data is still held by another server."));
        // A refused login must leave the claim with Z untouched.
        assertEquals("Z", h.column("Dan", "holder"));
        assertNotNull(takeover.join("Dan").get());
        assertEquals("takeover", h.column("Dan", "holder"));
    }

    @Test
    void newerDataIsRefused() throws Exception {
        Server server = h.start("newer");
        played(server, "Eve");
        // A data_version one above the server's own marks the row as written by a newer game
        // version.
        h.update("UPDATE ~players SET data_version = ? WHERE uuid = ?", Server.DATA_VERSION + 1, uuid("Eve"));
        assertNull(server.join("Eve").get());
        assertTrue(printed(server, "Eve lost connection: Your data was saved by a newer game version"));
        // The refused login must not leave a claim behind.
        assertNull(h.column("Eve", "holder"));
    }

    @Test
    void unreadableDataIsKeptAndRefusedOrLetInUnsynchronised() throws Exception {
        Server deny = h.start("unreadable");
        Server local = h.start("local", "safety.on-load-error", "local");
        played(deny, "Fay");
        // The payload is replaced with bytes the codec cannot read, while the rest of the row
        // stays as the quit save left it.
        h.update("UPDATE ~players SET payload = ? WHERE uuid = ?", new byte[] {1, 2, 3}, uuid("Fay"));
        assertNull(deny.join("Fay").get());
        assertTrue(printed(deny, "Fay lost connection: Your stored data could not be read."));
        // The unreadable payload is expected to be kept as a file in backups ending in
        // -unreadable.snapshot.
        assertTrue(files(deny, "backups").stream().anyMatch(file -> file.endsWith("-unreadable.snapshot")));

        // The local policy lets Fay in with her local state, and no claim is taken, as the null
        // holder shows.
        Player fay = local.join("Fay").get();
        assertTrue(fay.received().contains("[InvSYNC] Your stored data could not be read. This session is not synchronised."));
        assertNull(h.column("Fay", "holder"));
    }

    @Test
    void databaseErrorAtLoginRefusesOrLetsInUnsynchronised() throws Exception {
        Server deny = h.start("dberror");
        Server allow = h.start("allow", "safety.on-database-error", "allow-no-sync");
        // With the players table renamed, every query the plugin makes on it fails; the finally
        // block renames it back even when an assertion fails, so later tests in the class find it.
        h.update("RENAME TABLE ~players TO ~players_away");
        try {
            assertNull(deny.join("Gil").get());
            assertTrue(printed(deny, "Gil lost connection: The player database cannot be reached."));
            assertNotNull(allow.join("Gil").get());
        } finally {
            h.update("RENAME TABLE ~players_away TO ~players");
        }
        allow.quit("Gil");
        // No revision is stored for Gil, so the unsynchronised session wrote nothing on quit.
        assertNull(h.column("Gil", "revision"));
    }

    @Test
    void bypassingPlayersAreNotSynchronised() throws Exception {
        Server server = h.start("bypass");
        // The permission is set before the join, so the login skips synchronisation.
        server.player("Hal").setPermission("invsync.bypass", true);
        assertNotNull(server.join("Hal").get());
        await("the claim released", () -> h.column("Hal", "holder") == null);
        // The row stays at revision 0 with no holder: a claim was released without any save.
        assertEquals(0L, h.column("Hal", "revision"));
    }
}
