/*
 * Covers the plugin's work outside a normal login: saves parked while the players table is
 * missing, the timed tasks, a login dropped before the join, shutdown and startup after a crash.
 * Timed tasks are driven by runTicks, which advances the server's ticks, and their effects are
 * then awaited in the tables or in the plugin's folders. Claims under ids of servers that are not
 * running are made through Harness.store. Direct SQL updates set up the edge cases: a foreign
 * holder, an old held_since or an old last_seen.
 */
package de.garberel.invsync;

import static de.garberel.invsync.Harness.await;
import static de.garberel.invsync.Harness.files;
import static de.garberel.invsync.Harness.printed;
import static de.garberel.invsync.Harness.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;


import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Parked saves, the timed tasks, abandoned logins, shutdown and crash recovery. */
final class RecoveryTest {

    @RegisterExtension
    static final Harness h = new Harness("recovery_");

    static Object revision(String name) throws Exception {
        return h.column(name, "revision");
    }


    @Test
    void unreachableSavesAreParkedThenRecoveredOrArchived() throws Exception {
        Server server = h.start("park");
        h.joined(server, "Ian");
        h.joined(server, "Joy");
        // With the table renamed, the two quit saves cannot be written, so they are expected to
        // appear as two files in pending.
        h.update("RENAME TABLE ~players TO ~players_away");
        server.quit("Ian");
        server.quit("Joy");
        await("two parked saves", () -> files(server, "pending").size() == 2);
        h.update("RENAME TABLE ~players_away TO ~players");
        // After the table returns, Joy's row is claimed by another holder, so her parked save must
        // not be applied.
        h.update("UPDATE ~players SET holder = ? WHERE uuid = ?", "elsewhere", uuid("Joy"));

        // 1300 ticks are 65 seconds at 20 ticks per second, long enough, as the awaits expect, for
        // the parked saves to be retried.
        server.runTicks(1300);
        // Ian's parked save is applied as revision 2 and frees his claim; Joy's is kept as a
        // -superseded backup, and her revision stays 1.
        await("the recovered save", () -> Long.valueOf(2).equals(revision("Ian")) && h.column("Ian", "holder") == null);
        await("the superseded copy", () -> files(server, "backups").stream().anyMatch(f -> f.endsWith("-superseded.snapshot")));
        await("no parked saves", () -> files(server, "pending").isEmpty());
        assertEquals(1L, revision("Joy"));
    }

    @Test
    void autoSaveWritesANewRevision() throws Exception {
        Server server = h.start("autosave");
        h.joined(server, "Kim");
        // 3 × 60 × 20 + 10 = 3610 ticks, a little more than three minutes.
        server.runTicks(3 * 60 * 20 + 10);
        await("the auto-save", () -> Long.valueOf(2).equals(revision("Kim")));
    }

    @Test
    void heartbeatKeepsClaimsFresh() throws Exception {
        // A one-second stale limit, the lowest SettingsTest accepts, and no wait at login.
        Server server = h.start("heartbeat", "ownership.wait-ms", 0, "ownership.stale-after-ms", 1000);
        h.joined(server, "Lou");
        // A held_since of 1 is far in the past; the heartbeat must overwrite it with a newer time.
        h.update("UPDATE ~players SET held_since = ? WHERE uuid = ?", 1L, uuid("Lou"));
        await("a fresh claim", () -> (Long) h.column("Lou", "held_since") > 1L);
    }

    @Test
    void connectionClosedBeforeTheJoinReleasesTheClaim() throws Exception {
        Server server = h.start("closed");
        // At MONITOR priority this listener drops every connection during configuration; it is
        // registered under Vault only because events need an owning plugin.
        server.registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.MONITOR)
            public void onConfigure(AsyncPlayerConnectionConfigureEvent event) {
                event.getConnection().disconnect(Component.text("Connection reset"));
            }
        }, server.getPlugin("Vault"));
        assertNull(server.join("Max").get());
        // The claim taken at login must be released with revision 0, so the dropped login wrote no
        // data.
        await("the claim released", () -> Long.valueOf(0).equals(revision("Max")) && h.column("Max", "holder") == null);
    }

    @Test
    void crashClaimsAreReleasedAtStartAndShutdownSavesEveryone() throws Exception {
        // The claim is made under the id "crash" before the server starts, so the server finds its
        // own id still holding a row.
        h.store("crash").acquire(Server.offlineUuid("Nia"), "Nia");
        Server server = h.start("crash");
        assertTrue(printed(server, "Released 1 player(s) still claimed from a previous run."));
        assertNull(h.column("Nia", "holder"));

        h.joined(server, "Nia");
        // The emeralds are set after the first-join save, so only a shutdown save can bring the
        // revision to 2.
        server.sync(() -> server.player("Nia").getInventory().setStorageContents(
                new ItemStack[] {new ItemStack(Material.EMERALD, 9)}));
        server.stop();
        // Asserted right after stop without await, so stop is expected to finish the saves before
        // it returns.
        assertEquals(2L, revision("Nia"));
        assertNull(h.column("Nia", "holder"));
        assertEquals("shutdown", h.query("SELECT reason FROM ~snapshots WHERE uuid = ? ORDER BY id DESC LIMIT ?", uuid("Nia"), 1));
    }

    @Test
    void maintenanceRemovesInactivePlayers() throws Exception {
        // The row is claimed and saved under "old", then last_seen is set to 1, making Ole
        // inactive for far longer than one day.
        h.store("old").acquire(Server.offlineUuid("Ole"), "Ole");
        h.store("old").save(Server.offlineUuid("Ole"), "Ole", new byte[] {1}, 1, true);
        h.update("UPDATE ~players SET last_seen = ? WHERE uuid = ?", 1L, uuid("Ole"));
        Server server = h.start("maintenance", "maintenance.enabled", true, "maintenance.inactive-days", 1);
        // 2 × 60 × 20 = 2400 ticks, two minutes of server time.
        server.runTicks(2 * 60 * 20);
        await("the inactive player removed", () -> h.column("Ole", "uuid") == null);
    }
}
