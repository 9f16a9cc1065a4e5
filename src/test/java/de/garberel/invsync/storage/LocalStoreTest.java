/*
 * Tests the file-based local store, with a fresh temporary folder for each test, covering pending
 * saves and per-player backups. Short sleeps between writes keep timestamps apart, because the
 * listings are ordered by age.
 */
package de.garberel.invsync.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class LocalStoreTest {

    @TempDir
    Path folder;

    @Test
    void pendingSavesAreListedOldestFirstAndDamagedFilesOnlyCounted() throws Exception {
        LocalStore store = new LocalStore(folder.toFile());
        UUID uuid = UUID.randomUUID();
        store.queuePending(uuid, "Alex", 3700, new byte[] {1});
        Thread.sleep(2);
        store.queuePending(uuid, null, 3700, new byte[] {2});
        // This file has bytes that form no valid record. pendingCount counts it, but listPending
        // does not return it.
        Files.write(folder.resolve("pending/" + uuid + "-1.pending"), new byte[] {0, 1, 2});
        UUID truncated = UUID.randomUUID();
        // The header promises 100 payload bytes but only 3 follow. Its UUID is still expected in
        // pendingUuids.
        try (DataOutputStream out = new DataOutputStream(
                Files.newOutputStream(folder.resolve("pending/" + truncated + "-1.pending")))) {
            out.writeInt(0x494E5350);
            out.writeUTF(truncated.toString());
            out.writeUTF("Bea");
            out.writeInt(3700);
            out.writeInt(100);
            out.write(new byte[3]);
        }
        // An empty file with no UUID in its name is counted but adds nothing to pendingUuids.
        Files.write(folder.resolve("pending/junk.pending"), new byte[0]);

        List<LocalStore.Pending> pending = store.listPending();
        assertEquals(2, pending.size());
        assertEquals("Alex", pending.get(0).name());
        assertArrayEquals(new byte[] {2}, pending.get(1).payload());
        assertEquals(null, pending.get(1).name());
        // There are five files: two valid and three damaged.
        assertEquals(5, store.pendingCount());
        assertEquals(Set.of(uuid, truncated), store.pendingUuids());

        store.removePending(pending.get(0));
        // Removing the pending entry deletes its file, so the count drops to 4.
        assertEquals(4, store.pendingCount());
    }

    @Test
    void backupsAreNewestFirstAndPrunedExceptForensicCopies() throws Exception {
        LocalStore store = new LocalStore(folder.toFile());
        UUID uuid = UUID.randomUUID();
        for (String reason : new String[] {"refused", "unreadable", "superseded"}) {
            store.writeBackup(uuid, new byte[] {0}, reason);
            Thread.sleep(2);
        }
        for (int i = 1; i <= 12; i++) {
            store.writeBackup(uuid, new byte[] {(byte) i}, "before-apply");
            Thread.sleep(2);
        }
        List<Path> backups = store.listBackups(uuid);
        // The twelve before-apply backups are pruned to the newest ten, bytes 12 down to 3 at
        // indices 0 to 9. The three forensic copies are all kept, making 13 in total, with the
        // refused copy last as the oldest.
        assertEquals(13, backups.size());
        assertArrayEquals(new byte[] {12}, store.readBackup(backups.get(0)));
        assertArrayEquals(new byte[] {3}, store.readBackup(backups.get(9)));
        assertTrue(backups.get(12).toString().endsWith("-refused.snapshot"));
    }
}
