/*
 * Runs the main sync paths end to end on servers using the jobs_ tables. Startup must create the
 * three tables under a fresh prefix, or disable the plugin with an explanation when no database
 * answers. A player's inventory, armour, off hand, ender chest, effects and level set on server A
 * must come back intact on server B, with the sound and message of a successful sync and a backup
 * taken before applying. A first join keeps the local items and stores them in the payload. The
 * last test checks that snapshot history is trimmed to the configured count.
 */
package de.garberel.invsync;

import static de.garberel.invsync.Harness.await;
import static de.garberel.invsync.Harness.files;
import static de.garberel.invsync.Harness.printed;
import static de.garberel.invsync.Harness.state;
import static de.garberel.invsync.Harness.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garberel.invsync.data.Codec;


import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Start, server switch, first join and snapshot history, through the plugin on stand-in servers. */
final class SyncJobsTest {

    @RegisterExtension
    static final Harness h = new Harness("jobs_");

    @Test
    void startCreatesTheTablesOrExplainsAnUnreachableDatabase() throws Exception {
        // The fresh_ tables are dropped so the server has to create them at startup.
        h.update("DROP TABLE IF EXISTS fresh_players, fresh_snapshots, fresh_economy_log");
        // This prefix overrides the one the Harness sets, because the caller's keys are applied
        // after its own.
        Server server = h.start("start", "database.table-prefix", "fresh_");
        assertTrue(printed(server, "bStats metrics enabled."));
        assertTrue(printed(server, "InvSYNC ready. Server id: start"));
        // The information_schema count is limited to the current database; 3 means every table was
        // created.
        assertEquals(3L, h.query("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE()"
                + " AND table_name IN (?, ?, ?)", "fresh_players", "fresh_snapshots", "fresh_economy_log"));

        // Port 1 with the one-second timeout makes the connection fail quickly, so startup
        // disables the plugin and prints the reason.
        Server dead = h.start("dead", "database.port", 1, "database.connection-timeout", 1000);
        assertFalse(dead.getPlugin("InvSYNC").isEnabled());
        assertTrue(printed(dead, "Nothing is listening on that address"));
    }

    @Test
    void dataFollowsThePlayerToAnotherServer() throws Exception {
        Server a = h.start("A");
        Server b = h.start("B");
        Player alex = a.join("Alex").get();
        a.sync(() -> {
            alex.getInventory().setStorageContents(new ItemStack[] {new ItemStack(Material.DIAMOND, 5)});
            // Bukkit orders armour from boots to helmet, so the helmet goes in the last slot.
            alex.getInventory().setArmorContents(new ItemStack[] {null, null, null, new ItemStack(Material.DIAMOND_HELMET, 1)});
            alex.getInventory().setItemInOffHand(new ItemStack(Material.SHIELD, 1));
            alex.getEnderChest().setContents(new ItemStack[] {new ItemStack(Material.ENDER_PEARL, 16)});
            alex.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 2400, 1, false, true, true));
            alex.setLevel(7);
        });
        a.quit("Alex");

        Player there = b.join("Alex").get();
        // state drops the first line, where the player is, since that differs between the two
        // servers.
        assertEquals(state(alex), state(there));
        assertTrue(there.received().contains("sound ENTITY_EXPERIENCE_ORB_PICKUP"));
        assertTrue(there.received().contains("[InvSYNC] Your data has been synchronised."));
        assertEquals("B", h.column("Alex", "holder"));
        // Server B is expected to back up B's local state before applying the stored one.
        await("the before-apply backup", () -> files(b, "backups").stream().anyMatch(f -> f.endsWith("-before-apply.snapshot")));
    }

    @Test
    void firstJoinKeepsTheLocalStateAndSavesIt() throws Exception {
        Server server = h.start("first");
        // The player is fetched before the join, so the bread is local state that the first join
        // keeps.
        server.player("Bea").getInventory().setStorageContents(new ItemStack[] {new ItemStack(Material.BREAD, 3)});
        Player bea = server.join("Bea").get();
        assertEquals(new ItemStack(Material.BREAD, 3), bea.getInventory().getStorageContents()[0]);
        await("the first-join save", () -> Long.valueOf(1).equals(h.column("Bea", "revision")));
        byte[] payload = (byte[]) h.column("Bea", "payload");
        // The payload is decoded to a snapshot, whose inventory field decodes to the stored items.
        assertEquals(new ItemStack(Material.BREAD, 3), Codec.decodeItems(Codec.decodeSnapshot(payload).inventory)[0]);
    }

    @Test
    void historyKeepsTheConfiguredNumberOfSnapshots() throws Exception {
        Server server = h.start("history", "snapshots.keep-per-player", 2);
        for (int round = 1; round <= 2; round++) {
            server.join("Cid").get();
            // The first-join save and the quit save are written on separate async threads.
            long joined = round;
            // Round 1 waits for revision 1 from the first-join save and then 2 from the quit. In
            // round 2 the join wait is already met at 2, and its quit brings the revision to 3.
            await("the first-join save", () -> Long.valueOf(joined).equals(h.column("Cid", "revision")));
            server.quit("Cid");
            long revision = round + 1L;
            await("the quit save", () -> Long.valueOf(revision).equals(h.column("Cid", "revision")));
        }
        // With keep-per-player at 2, exactly two snapshots must remain, both written on quit.
        await("two quit snapshots", () -> Long.valueOf(2).equals(h.query(
                "SELECT COUNT(*) FROM ~snapshots WHERE uuid = ? AND reason = ?", uuid("Cid"), "quit"))
                && Long.valueOf(2).equals(h.query("SELECT COUNT(*) FROM ~snapshots WHERE uuid = ?", uuid("Cid"))));
    }
}
