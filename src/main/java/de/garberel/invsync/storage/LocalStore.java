package de.garberel.invsync.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Local files kept beside the database: pending save files (one per save that
 * could not be written) and local backups of player data.
 */
public final class LocalStore {

    private static final int PENDING_MAGIC = 0x494E5350; // "INSP"

    private final Path pendingDir;
    private final Path backupDir;

    /**
     * The name is null when it was written as null or as an empty string.
     */
    public record Pending(Path file, UUID uuid, String name, int dataVersion, byte[] payload) {}

    /** Local backups kept around per player besides the forever-backups. */
    private static final int LOCAL_BACKUPS_KEPT = 10;

    /**
     * Both directories are created up front. An IOException here means the store is unusable.
     */
    public LocalStore(File dataFolder) throws IOException {
        this.pendingDir = dataFolder.toPath().resolve("pending");
        this.backupDir = dataFolder.toPath().resolve("backups");
        Files.createDirectories(pendingDir);
        Files.createDirectories(backupDir);
    }

    /** Stores a save that could not be written, so it can be retried later. */
    public void queuePending(UUID uuid, String name, int dataVersion, byte[] payload) throws IOException {
        // The name starts with the 36-character UUID, which pendingUuids relies on. The
        // millisecond timestamp keeps several saves for one player apart.
        Path target = pendingDir.resolve(uuid + "-" + System.currentTimeMillis() + ".pending");
        // The file is written under a .tmp name and then renamed. The ".pending" filters therefore
        // never see a half-written file.
        Path tmp = Path.of(target + ".tmp");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(tmp))) {
            out.writeInt(PENDING_MAGIC);
            out.writeUTF(uuid.toString());
            // A null name is stored as "" and read back as null, so an actual empty name also
            // comes back null.
            out.writeUTF(name == null ? "" : name);
            out.writeInt(dataVersion);
            // The length prefix lets listPending detect a truncated payload.
            out.writeInt(payload.length);
            out.write(payload);
        }
        // The move throws if the file system cannot rename atomically, and the .tmp file is then
        // left behind.
        Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Reads all valid pending entries, sorted by file name. Corrupt files are skipped. */
    public List<Pending> listPending() {
        List<Pending> result = new ArrayList<>();
        File[] files = pendingDir.toFile().listFiles((dir, name) -> name.endsWith(".pending"));
        // listFiles returns null if the directory is missing or unreadable. That case yields an
        // empty list.
        if (files == null) {
            return result;
        }
        // Names sort by UUID and then timestamp. For timestamps of equal digit count, one player's
        // entries come out oldest first.
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file.toPath()))) {
                // Files with a wrong header or a short payload are skipped but never deleted, so
                // pendingCount still counts them.
                if (in.readInt() != PENDING_MAGIC) {
                    continue;
                }
                UUID uuid = UUID.fromString(in.readUTF());
                String name = in.readUTF();
                int dataVersion = in.readInt();
                int length = in.readInt();
                byte[] payload = in.readNBytes(length);
                if (payload.length != length) {
                    continue;
                }
                result.add(new Pending(file.toPath(), uuid, name.isEmpty() ? null : name,
                        dataVersion, payload));
            } catch (IOException | RuntimeException ignored) {
                // Unreadable pending file - left on disk.
            }
        }
        return result;
    }

    public void removePending(Pending pending) {
        try {
            Files.deleteIfExists(pending.file());
        } catch (IOException ignored) {
            // The file stays if it cannot be deleted.
        }
    }

    /**
     * This counts names only, so it includes corrupt files that listPending skips. Files still
     * named .tmp are excluded.
     */
    public int pendingCount() {
        File[] files = pendingDir.toFile().listFiles((dir, name) -> name.endsWith(".pending"));
        return files == null ? 0 : files.length;
    }

    /** UUIDs that still have unwritten saves on disk. */
    public Set<UUID> pendingUuids() {
        Set<UUID> uuids = new HashSet<>();
        File[] files = pendingDir.toFile().listFiles((dir, name) -> name.endsWith(".pending"));
        if (files == null) {
            return uuids;
        }
        for (File file : files) {
            try {
                // Format: <uuid>-<timestamp>.pending - the UUID is the fixed 36-char prefix.
                uuids.add(UUID.fromString(file.getName().substring(0, 36)));
            } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) {
                // File name does not start with a UUID; skipped.
            }
        }
        return uuids;
    }

    /** Writes a local backup and prunes the player's older ones. */
    public void writeBackup(UUID uuid, byte[] payload, String reason) throws IOException {
        // The reason becomes the file suffix. isKeptForever matches on it, so the reasons
        // "refused", "unreadable" and "superseded" are exempt from pruning.
        Path target = backupDir.resolve(uuid + "-" + System.currentTimeMillis() + "-" + reason + ".snapshot");
        Files.write(target, payload);
        prune(uuid);
    }

    public List<Path> listBackups(UUID uuid) {
        File[] files = backupDir.toFile().listFiles((dir, name) ->
                name.startsWith(uuid.toString()) && name.endsWith(".snapshot"));
        if (files == null) {
            return List.of();
        }
        // The UUID prefix is shared, so the timestamp decides the order, newest first.
        Arrays.sort(files, Comparator.comparing(File::getName).reversed());
        List<Path> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.toPath());
        }
        return paths;
    }

    public byte[] readBackup(Path file) throws IOException {
        return Files.readAllBytes(file);
    }

    /** Backups that must survive the usual pruning and only leave on manual deletion. */
    private static boolean isKeptForever(String fileName) {
        return fileName.endsWith("-refused.snapshot")
                || fileName.endsWith("-unreadable.snapshot")
                || fileName.endsWith("-superseded.snapshot");
    }

    /**
     * Keeps the 10 newest prunable backups. For example, with 13 files the 3 oldest, at indexes 10
     * to 12, are deleted. Deletion stops at the first failure.
     */
    private void prune(UUID uuid) {
        File[] files = backupDir.toFile().listFiles((dir, name) ->
                name.startsWith(uuid.toString()) && !isKeptForever(name));
        if (files == null || files.length <= LOCAL_BACKUPS_KEPT) {
            return;
        }
        Arrays.sort(files, Comparator.comparing(File::getName).reversed());
        for (int i = LOCAL_BACKUPS_KEPT; i < files.length; i++) {
            if (!files[i].delete()) {
                return; // will be retried on the next backup
            }
        }
    }
}
