/*
 * Drives the /invsync command on servers started by the shared Harness, typing lines on the
 * console or as a joined player. It then checks console output, messages sent to the player,
 * inventory contents and rows read back through Harness queries. Each test starts its own server
 * under a distinct id, so holder columns and printed lines can be traced to that server. Effects
 * that depend on the database, such as a manual save, an unlock or a restore, are polled with
 * await. Lines the tests expect before the console call returns are asserted at once.
 */
package de.garberel.invsync;

import static de.garberel.invsync.Harness.await;
import static de.garberel.invsync.Harness.printed;
import static de.garberel.invsync.Harness.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garberel.invsync.data.Codec;
import de.garberel.invsync.data.PlayerSnapshot;
import de.garberel.invsync.storage.LocalStore;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** /invsync typed on the console or by players of the stand-in server. */
final class CommandTest {

    /**
     * One Harness per class, registered as an extension, so its beforeAll recreates the
     * command_-prefixed tables before the first test and its afterAll stops every server these
     * tests started.
     */
    @RegisterExtension
    static final Harness h = new Harness("command_");


    /**
     * Counts matching lines instead of testing for one, so a test can tell a text printed once
     * from a text printed twice.
     */
    static long count(Server server, String text) {
        return server.output().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void helpAndPermissions() throws Exception {
        Server server = h.start("help");
        Player pat = server.join("Pat").get();
        server.console("invsync");
        server.console("invsync frobnicate");
        // The bare command and the unknown subcommand are both expected to print the help, which
        // is why the reload line must appear exactly twice.
        assertEquals(2, count(server, "/invsync reload - re-read config.yml"));
        // Pat joined with no permissions, so running status as Pat is refused, and the refusal
        // goes to Pat rather than to the console.
        server.console("sudo Pat invsync status");
        assertTrue(pat.received().contains("[InvSYNC] You do not have permission to do that."));
    }

    @Test
    void statusShowsServerSessionsParkedSavesAndStoredPlayers() throws Exception {
        Server server = h.start("status");
        // joined waits for the first-join save, so the one session is owned before status counts
        // it.
        h.joined(server, "Quin");
        server.console("invsync status");
        assertTrue(printed(server, "Server id: status"));
        assertTrue(printed(server, "Owned sessions: 1 of 1 online"));
        assertTrue(printed(server, "Parked saves: 0"));
        // The stored count is read straight from the players table and compared with the status
        // line, which is awaited because its database part depends on a query.
        Object stored = h.query("SELECT COUNT(*) FROM ~players");
        await("the stored count", () -> printed(server, "Database: reachable, " + stored + " player(s) stored"));
    }

    @Test
    void saveWritesARevisionForSynchronisedPlayersOnly() throws Exception {
        Server server = h.start("save");
        h.joined(server, "Rae");
        server.console("invsync save Rae");
        assertTrue(printed(server, "Saved Rae."));
        // Revision 1 comes from the first-join save, so revision 2 marks the manual save.
        await("the manual save", () -> Long.valueOf(2).equals(h.column("Rae", "revision")));
        // Sid gets the bypass permission before joining, so no synchronised session exists and
        // save refuses.
        server.player("Sid").setPermission("invsync.bypass", true);
        server.join("Sid").get();
        server.console("invsync save Sid");
        assertTrue(printed(server, "Sid is not being synchronised."));
        server.console("invsync save Nobody");
        assertTrue(printed(server, "No such player."));
    }

    @Test
    void unlockReleasesDeadClaimsButNotPlayersOnlineHere() throws Exception {
        Server server = h.start("unlock");
        // The claim is taken under the id "dead", which no server here uses, so unlock frees it
        // and names that id as the previous holder.
        h.store("dead").acquire(Server.offlineUuid("Tom"), "Tom");
        server.console("invsync unlock Tom");
        await("the release", () -> printed(server, "Released Tom, previously held by dead."));
        assertEquals(null, h.column("Tom", "holder"));
        // Uma joined on this server, so her holder is its id "unlock", and it must still be that
        // after the refused unlock.
        h.joined(server, "Uma");
        server.console("invsync unlock Uma");
        await("the refusal", () -> printed(server, "Refusing: Uma is online here."));
        assertEquals("unlock", h.column("Uma", "holder"));
    }

    @Test
    void snapshotsAndLocalCopiesAreRestored() throws Exception {
        Server server = h.start("restore");
        // The apple is set before the join, so the first-join save, which keeps the local state,
        // stores it in the one snapshot that restore brings back.
        Player val = server.player("Val");
        val.getInventory().setStorageContents(new ItemStack[] {new ItemStack(Material.APPLE, 1)});
        h.joined(server, "Val");
        // Stone replaces the apple after that save, so getting the apple back shows the restore
        // took effect.
        server.sync(() -> val.getInventory().setStorageContents(new ItemStack[] {new ItemStack(Material.STONE, 64)}));
        server.console("invsync snapshots Val");
        await("the listing", () -> printed(server, "1 snapshot(s) for Val"));
        Object id = h.query("SELECT id FROM ~snapshots WHERE uuid = ?", uuid("Val"));
        server.console("invsync restore Val " + id);
        await("the restored snapshot", () -> new ItemStack(Material.APPLE, 1).equals(val.getInventory().getStorageContents()[0]));
        // Restoring is expected to record the state it replaces as a snapshot with the reason
        // before-restore.
        await("the before-restore snapshot", () -> h.query("SELECT id FROM ~snapshots WHERE uuid = ? AND reason = ?",
                uuid("Val"), "before-restore") != null);
        server.console("invsync restore Val 999999");
        await("the refusal", () -> printed(server, "No snapshot #999999 for that player."));

        // A second Player with Val's uuid carries gold, so the local backup written next differs
        // from both the apple and the stone.
        Player copy = new Player(null, val.getUniqueId(), "Val");
        copy.getInventory().setStorageContents(new ItemStack[] {new ItemStack(Material.GOLD_INGOT, 2)});
        // The backup is written straight into the plugin's data folder, the folder the backups
        // subcommand lists.
        new LocalStore(new File(server.getFolder(), "plugins/InvSYNC")).writeBackup(val.getUniqueId(),
                Codec.encodeSnapshot(PlayerSnapshot.capture(copy, h.settings("restore"))), "before-apply");
        server.console("invsync backups Val");
        // Local backups are listed as local:<number>; the number taken from the first matching
        // line is fed back to restore.
        Pattern local = Pattern.compile("local:(\\d+)");
        await("the local listing", () -> server.output().stream().anyMatch(line -> local.matcher(line).find()));
        Matcher found = local.matcher(server.output().stream().filter(line -> local.matcher(line).find()).findFirst().get());
        // The new Matcher has not matched yet, and group(1) throws IllegalStateException until
        // find succeeds on it.
        found.find();
        server.console("invsync restore Val local:" + found.group(1));
        await("the restored copy", () -> new ItemStack(Material.GOLD_INGOT, 2).equals(val.getInventory().getStorageContents()[0]));
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        Server server = h.start("reload");
        // The message is changed in the file on disk after start, so seeing the new text proves
        // reload read the file again.
        Harness.configure(server.getFolder().toPath().resolve("plugins/InvSYNC/config.yml"),
                "messages.reload-complete", "Read again.");
        server.console("invsync reload");
        assertTrue(printed(server, "[InvSYNC] Read again."));
    }

    @Test
    void tabCompletionOffersPermittedSubcommandsAndOnlineNames() throws Exception {
        Server server = h.start("tab");
        Player wes = server.join("Wes").get();
        server.join("Wyn").get();
        // With no permissions Wes is offered no subcommands at all.
        assertEquals(List.of(), server.call(() -> server.complete(wes, "invsync ")));
        wes.setPermission("invsync.admin.status", true);
        wes.setPermission("invsync.admin.save", true);
        // Once status and save are granted, the upper-case S matches both, in the order status
        // then save.
        assertEquals(List.of("status", "save"), server.call(() -> server.complete(wes, "invsync S")));
        // The lower-case w matches both online names; they are compared as sets because their
        // order is not asserted.
        assertEquals(Set.of("Wes", "Wyn"), Set.copyOf(server.call(() -> server.complete(wes, "invsync save w"))));
        // Completions after status are expected to be empty, unlike those after save.
        assertEquals(List.of(), server.call(() -> server.complete(wes, "invsync status w")));
    }
}
