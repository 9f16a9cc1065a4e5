/*
 * Moves a player's saved state between servers through a shared store, using ownership claims so
 * only one server writes a player at a time. prepareLogin runs on the pre-login thread: it claims
 * ownership (waiting, and optionally forcing a takeover), loads and decodes the stored payload,
 * and parks a LoginOutcome in pendingLogins. handleJoin then runs on the main thread, removes that
 * outcome and applies the snapshot, saves a first revision, or marks the player unsynchronised.
 * Three concurrent collections carry the state between these steps: pendingLogins between
 * pre-login and join, owned for sessions this server must save, and unsynchronised for sessions
 * that must never be written back. Saves capture on the calling thread and encode and write later;
 * when the database throws, the write is queued on disk.
 */
package de.garberel.invsync.sync;

import de.garberel.invsync.InvSync;
import de.garberel.invsync.config.Settings;
import de.garberel.invsync.data.Codec;
import de.garberel.invsync.data.CodecException;
import de.garberel.invsync.data.PlayerSnapshot;
import de.garberel.invsync.economy.EconomyService;
import de.garberel.invsync.storage.LocalStore;
import de.garberel.invsync.storage.PlayerStore;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Runs the synchronisation lifecycle: login handover with ownership claims,
 * application on join, saves, and local fallback writes.
 */
public final class SyncService {

    /** Outcome of preparing a login on the pre-login event. */
    public enum LoginStatus {
        /** Stored data exists and was decoded, ready to apply. */
        READY,
        /** No data stored (anywhere) — local inventory kept. */
        FIRST_JOIN,
        /** Another server holds the data and the grace period ran out. */
        BUSY,
        /** Data exists but could not be read, login denied. */
        LOAD_ERROR_DENY,
        /** Data exists but could not be read, local inventory kept. */
        LOAD_ERROR_LOCAL,
        /** Stored data is newer than this server understands. */
        NEWER_DATA,
        /** Database unreachable during prepare, login denied. */
        DATABASE_ERROR_DENY,
        /** Database unreachable during prepare, local inventory kept. */
        DATABASE_ERROR_LOCAL
    }

    /** Result of the heavy login preparation, handed over to the join event. */
    public record LoginOutcome(LoginStatus status, PlayerSnapshot snapshot,
                               String name, long createdAt) {
    }

    /** If a login outcome never reaches the join event within this window, the claim is released again. */
    private static final long LOGIN_HANDOVER_TIMEOUT_MS = 30_000L;

    private final InvSync plugin;
    private final PlayerStore store;
    private final LocalStore localStore;
    private final EconomyService economy;

    /**
     * Outcomes waiting for handleJoin; outcome() keeps only the four statuses that let the player
     * in, and expireStaleLogins drops entries older than LOGIN_HANDOVER_TIMEOUT_MS.
     */
    private final Map<UUID, LoginOutcome> pendingLogins = new ConcurrentHashMap<>();
    /**
     * Players whose claim this server holds and whose state it saves on quit or shutdown;
     * prepareLogin adds them before the join event, so a player can be in owned and pendingLogins
     * at the same time.
     */
    private final Set<UUID> owned = ConcurrentHashMap.newKeySet();
    /**
     * Players present here whose state must not be written back; handleQuit checks this set first
     * and only releases their claim.
     */
    private final Set<UUID> unsynchronised = ConcurrentHashMap.newKeySet();

    public SyncService(InvSync plugin, PlayerStore store, LocalStore localStore, EconomyService economy) {
        this.plugin = plugin;
        this.store = store;
        this.localStore = localStore;
        this.economy = economy;
    }

    private Settings settings() {
        return plugin.settings();
    }

    /* ------------------------------------------------------------------
     * Login handover (runs on the login thread, blocking is allowed)
     * ------------------------------------------------------------------ */

    /**
     * Claims the player's data on the current server. Runs during the pre-login
     * event, blocking is allowed here. Decoding happens only after the claim
     * succeeded, so a player still held by another server is turned away
     * before any expensive work.
     */
    public LoginOutcome prepareLogin(UUID uuid, String name) {
        // Read once so every branch of this login uses the same configuration values.
        Settings settings = settings();

        PlayerStore.Ownership ownership;
        try {
            // Nothing is released on this path because waitForOwnership failed with an exception
            // instead of returning a claim result.
            ownership = waitForOwnership(uuid, name, settings);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database error while claiming data for " + name, e);
            return outcome(uuid,
                    settings.onDatabaseError == Settings.OnDatabaseError.DENY
                            ? LoginStatus.DATABASE_ERROR_DENY : LoginStatus.DATABASE_ERROR_LOCAL,
                    null, name);
        }

        // After the wait, BUSY without takeover yields a status that outcome() does not keep
        // pending. With takeover, forceAcquire seizes the claim and execution falls through to the
        // load; ownership still equals BUSY, so the TAKEN_FIRST_JOIN check below does not fire.
        if (ownership == PlayerStore.Ownership.BUSY) {
            if (settings.onTimeout != Settings.OnTimeout.TAKEOVER) {
                return outcome(uuid, LoginStatus.BUSY, null, name);
            }
            plugin.getLogger().warning("Taking over data of " + name
                    + " while another server still holds it (ownership.on-timeout: takeover)");
            try {
                store.forceAcquire(uuid);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Database error while taking over data for " + name, e);
                // A failed takeover always denies, whatever onDatabaseError says.
                return outcome(uuid, LoginStatus.DATABASE_ERROR_DENY, null, name);
            }
        }

        // The store reports that no row existed, so the load and decode are skipped and the claim
        // is kept for the first save.
        if (ownership == PlayerStore.Ownership.TAKEN_FIRST_JOIN) {
            owned.add(uuid);
            return outcome(uuid, LoginStatus.FIRST_JOIN, null, name);
        }

        PlayerStore.StoredPlayer stored;
        try {
            stored = store.load(uuid);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Database error while reading data for " + name, e);
            // The claim already succeeded, so it is released before reporting the error; otherwise
            // other servers would see the player as held.
            releaseQuietly(uuid);
            return outcome(uuid,
                    settings.onDatabaseError == Settings.OnDatabaseError.DENY
                            ? LoginStatus.DATABASE_ERROR_DENY : LoginStatus.DATABASE_ERROR_LOCAL,
                    null, name);
        }

        // A missing row or a row without data counts as a first join; the claim stays in owned so
        // handleJoin's first-join save and the quit save can write.
        if (stored == null || !stored.hasData()) {
            owned.add(uuid);
            return outcome(uuid, LoginStatus.FIRST_JOIN, null, name);
        }

        int serverDataVersion = PlayerSnapshot.currentDataVersion();
        // A non-positive server version skips the check entirely. With server version 10, stored
        // version 12 is refused and 10 or lower proceeds.
        if (serverDataVersion > 0 && stored.dataVersion() > serverDataVersion) {
            plugin.getLogger().severe("Data of " + name + " was written by data version "
                    + stored.dataVersion() + ", this server runs " + serverDataVersion
                    + ". Refusing to touch it.");
            releaseQuietly(uuid);
            return outcome(uuid, LoginStatus.NEWER_DATA, null, name);
        }

        try {
            // Decoding can take a while for heavy collections, keep it off the main thread here.
            PlayerSnapshot snapshot = Codec.decodeSnapshot(stored.payload());
            // Both decoding stages run before owned.add, so a CodecException from either leaves
            // the player unowned.
            snapshot.decode();
            owned.add(uuid);
            return outcome(uuid, LoginStatus.READY, snapshot, name);
        } catch (CodecException e) {
            plugin.getLogger().log(Level.SEVERE, "Stored data of " + name + " could not be decoded", e);
            // The unreadable payload is copied to a local backup synchronously on the login
            // thread, before the claim is released.
            keepForensicCopy(uuid, stored.payload(), "unreadable");
            // Both branches release the claim and differ only in status: the DENY status is
            // dropped from pendingLogins, while LOAD_ERROR_LOCAL is kept so handleJoin marks the
            // player unsynchronised and sends the load-error message.
            if (settings.onLoadError == Settings.OnLoadError.DENY) {
                releaseQuietly(uuid);
                return outcome(uuid, LoginStatus.LOAD_ERROR_DENY, null, name);
            }
            releaseQuietly(uuid);
            return outcome(uuid, LoginStatus.LOAD_ERROR_LOCAL, null, name);
        }
    }

    private PlayerStore.Ownership waitForOwnership(UUID uuid, String name, Settings settings)
            throws SQLException {
        // Polls acquire every 100 ms until the result is not BUSY or the deadline passes; with
        // ownershipWaitMs 2000 that is roughly twenty attempts, and with zero or less only one.
        long deadline = System.currentTimeMillis() + settings.ownershipWaitMs;
        while (true) {
            PlayerStore.Ownership ownership = store.acquire(uuid, name);
            if (ownership != PlayerStore.Ownership.BUSY || System.currentTimeMillis() >= deadline) {
                return ownership;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the result is reported as BUSY, so the caller
                // denies the login or takes over, depending on onTimeout.
                Thread.currentThread().interrupt();
                return PlayerStore.Ownership.BUSY;
            }
        }
    }

    private LoginOutcome outcome(UUID uuid, LoginStatus status, PlayerSnapshot snapshot, String name) {
        // createdAt is the timestamp expireStaleLogins compares against the handover window.
        LoginOutcome outcome = new LoginOutcome(status, snapshot, name, System.currentTimeMillis());
        switch (status) {
            case READY, FIRST_JOIN, LOAD_ERROR_LOCAL, DATABASE_ERROR_LOCAL ->
                    pendingLogins.put(uuid, outcome);
            // Statuses that deny the login remove any earlier pending entry for the same player,
            // so handleJoin cannot pick up a stale outcome.
            default -> pendingLogins.remove(uuid);
        }
        return outcome;
    }

    /* ------------------------------------------------------------------
     * Join handling (main thread)
     * ------------------------------------------------------------------ */

    public void handleJoin(Player player) {
        UUID uuid = player.getUniqueId();
        // Removed before the permission check so the outcome is consumed even for excluded players
        // and cannot later be expired a second time.
        LoginOutcome outcome = pendingLogins.remove(uuid);

        // Syncing needs invsync.sync and the absence of invsync.bypass; markUnsynchronised also
        // drops the owned entry set during prepareLogin before the claim is released.
        if (!player.hasPermission("invsync.sync") || player.hasPermission("invsync.bypass")) {
            markUnsynchronised(uuid);
            releaseAsync(uuid);
            debug(player.getName() + " is excluded from synchronisation");
            return;
        }

        // Reached when no outcome was prepared or it already expired; the player is marked
        // unsynchronised, so handleQuit later only releases the claim.
        if (outcome == null) {
            // Login preparation was skipped or never ran. Be conservative: touch nothing.
            markUnsynchronised(uuid);
            plugin.getLogger().warning("No login data for " + player.getName()
                    + ", their session will not be synchronised. A reconnect fixes this.");
            return;
        }

        switch (outcome.status()) {
            case READY -> applyStoredData(player, outcome.snapshot());
            case FIRST_JOIN -> {
                debug(player.getName() + " has no stored data yet, keeping the local inventory");
                // Writes the current local inventory as the first stored revision without
                // releasing ownership, since the session continues.
                captureAndSave(player, false, "first-join");
            }
            case LOAD_ERROR_LOCAL -> {
                markUnsynchronised(uuid);
                plugin.messages().send(player, "load-error");
            }
            // The player keeps the local inventory and is marked unsynchronised, so nothing from
            // this session is written back.
            case DATABASE_ERROR_LOCAL -> markUnsynchronised(uuid);
            default -> markUnsynchronised(uuid);
        }
    }

    private void applyStoredData(Player player, PlayerSnapshot snapshot) {
        UUID uuid = player.getUniqueId();

        // The backup captures the local inventory before apply overwrites it.
        if (settings().localBackupBeforeApply) {
            writeLocalBackup(player, "before-apply");
        }

        try {
            // If apply throws, the player is marked unsynchronised, the claim is released, and a
            // kick runs on the player's entity scheduler; isOnline is checked because that task
            // runs later.
            snapshot.apply(player, settings());
            economy.scheduleSettle(player, snapshot);
            if (settings().soundOnSync) {
                player.playSound(player.getLocation(),
                        Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.6f);
            }
            plugin.messages().send(player, "sync-complete");
            debug("Applied revision of " + player.getName() + " from "
                    + (System.currentTimeMillis() - snapshot.capturedAt) + "ms ago");
        } catch (CodecException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not apply data of " + player.getName(), e);
            markUnsynchronised(uuid);
            releaseAsync(uuid);
            plugin.scheduler().runAtEntity(player, () -> {
                if (player.isOnline()) {
                    player.kick(plugin.messages().plain("kick-load-error"));
                }
            });
        }
    }

    /* ------------------------------------------------------------------
     * Saving
     * ------------------------------------------------------------------ */

    /** Final save of a leaving player. Releases ownership. */
    public void handleQuit(Player player) {
        UUID uuid = player.getUniqueId();
        // Clears an outcome that no join event consumed.
        pendingLogins.remove(uuid);

        // Unsynchronised sessions only forget economy state and release the claim;
        // markUnsynchronised has already removed them from owned.
        if (unsynchronised.remove(uuid)) {
            economy.forget(uuid);
            releaseAsync(uuid);
            return;
        }

        // owned.remove returning false means the session was never owned or was already saved by
        // another path, so no second save happens.
        if (!owned.remove(uuid)) {
            // Never joined this session or already saved and released.
            return;
        }

        captureAndSave(player, true, "quit");
    }

    /**
     * Captures the player's state on the calling thread and hands the snapshot
     * to the async scheduler for writing.
     */
    public void captureAndSave(Player player, boolean release, String reason) {
        UUID uuid = player.getUniqueId();
        String name = player.getName();

        PlayerSnapshot snapshot;
        try {
            // State is read on the calling thread; only encoding and storage happen later in
            // writeAsync.
            snapshot = PlayerSnapshot.capture(player, settings());
            economy.decorate(snapshot, player);
        } catch (CodecException e) {
            plugin.getLogger().log(Level.SEVERE,
                    "Could not read the inventory of " + name + ", their previous data stays in place", e);
            // When the capture fails on a releasing save, the claim is released without a write,
            // so the previously stored revision stays the newest.
            if (release) {
                owned.remove(uuid);
                releaseAsync(uuid);
            }
            return;
        }

        if (release) {
            // Removed before the async write is scheduled, so saveAllOnShutdown or a later quit
            // does not save this session again.
            owned.remove(uuid);
        }

        writeAsync(uuid, name, snapshot, release, reason);
    }

    private void writeAsync(UUID uuid, String name, PlayerSnapshot snapshot, boolean release, String reason) {
        plugin.scheduler().runAsync(() -> writeNow(uuid, name, snapshot, release, reason));
    }

    /**
     * Encodes and writes a snapshot. If the database is unreachable the write
     * is parked on disk.
     */
    public void writeNow(UUID uuid, String name, PlayerSnapshot snapshot, boolean release, String reason) {
        // Runs on an async task from writeAsync, or directly on the caller's thread from
        // saveAllOnShutdown.
        byte[] payload;
        try {
            payload = Codec.encodeSnapshot(snapshot);
        } catch (CodecException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not encode data of " + name, e);
            // An encoding failure returns before any store call, so nothing is written.
            return;
        }

        try {
            // A false result means ownership was lost; the payload is then kept locally with
            // reason "refused" instead of overwriting the store. On success, addSnapshot records
            // the revision under the given reason.
            boolean saved = store.save(uuid, name, payload, snapshot.dataVersion, release);
            if (!saved) {
                plugin.getLogger().severe("Ownership of " + name + " was lost before the save completed,"
                        + " skipping to avoid overwriting newer data."
                        + " The session was kept under plugins/InvSYNC/backups/, see /invsync backups " + name);
                keepForensicCopy(uuid, payload, "refused");
                return;
            }
            store.addSnapshot(uuid, payload, reason);
            debug("Saved " + name + " (" + reason + ", " + payload.length + " bytes)");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save " + name + ", parking the write on disk", e);
            try {
                // The queued entry keeps the data version alongside the payload.
                localStore.queuePending(uuid, name, snapshot.dataVersion, payload);
            } catch (IOException io) {
                plugin.getLogger().log(Level.SEVERE, "Could not park the write for " + name, io);
            }
        }
    }

    /** Saves every session this server still owns, writing synchronously. */
    public void saveAllOnShutdown() {
        int saved = 0;
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            // owned.remove ensures each owned session is saved once and skips players already
            // saved on quit or never owned.
            if (!owned.remove(uuid)) {
                continue;
            }
            try {
                PlayerSnapshot snapshot = PlayerSnapshot.capture(player, settings());
                economy.decorate(snapshot, player);
                // writeNow is called directly instead of through writeAsync, so the write and
                // release happen on the calling thread.
                writeNow(uuid, player.getName(), snapshot, true, "shutdown");
                saved++;
            } catch (CodecException e) {
                // Capturing failed, the previous save stays the newest revision.
                plugin.getLogger().log(Level.SEVERE,
                        "Could not read the inventory of " + player.getName()
                                + " during shutdown, their previous data stays in place", e);
                // Released synchronously, since the previous revision stays in place and the claim
                // must not linger.
                releaseQuietly(uuid);
            }
        }
        if (saved > 0) {
            plugin.getLogger().info("Saved " + saved + " player(s) on shutdown.");
        }
    }

    /* ------------------------------------------------------------------
     * Ownership bookkeeping
     * ------------------------------------------------------------------ */

    public void markUnsynchronised(UUID uuid) {
        unsynchronised.add(uuid);
        // Removing from owned keeps the player out of every later save path.
        owned.remove(uuid);
    }

    public boolean isSynchronised(UUID uuid) {
        // True only while this server owns the session; pending logins do not count.
        return owned.contains(uuid);
    }

    public Collection<UUID> ownedPlayers() {
        // Returns an immutable copy, so callers cannot change the live set.
        return Set.copyOf(owned);
    }

    public int pendingLoginCount() {
        return pendingLogins.size();
    }

    /** Everyone this server is holding, including logins that have not reached the join event yet. */
    public Set<UUID> heldPlayers() {
        // Returns a new mutable set that unites owned players with the keys of not-yet-joined
        // pending logins.
        Set<UUID> held = new HashSet<>(owned);
        held.addAll(pendingLogins.keySet());
        return held;
    }

    /** Releases the claim of a prepared login whose join event will not arrive. */
    public void abandonLogin(UUID uuid) {
        LoginOutcome outcome = pendingLogins.remove(uuid);
        // Only a login that is still pending has a claim to give back here; consumed or denied
        // logins are left alone.
        if (outcome == null) {
            return;
        }
        debug("Login of " + outcome.name() + " ended before the join, releasing their data");
        owned.remove(uuid);
        releaseAsync(uuid);
    }

    /**
     * Drops login outcomes that never reached the join event within the
     * handover window and releases their claims.
     */
    public void expireStaleLogins() {
        // Entries created at or before the cutoff expire: at now 100000 the cutoff is 70000, so an
        // outcome from 70000 is released and one from 70001 is kept.
        long cutoff = System.currentTimeMillis() - LOGIN_HANDOVER_TIMEOUT_MS;
        // removeIf on the concurrent map's entry set removes entries while iterating; each expired
        // player also loses its owned entry and its claim.
        pendingLogins.entrySet().removeIf(entry -> {
            if (entry.getValue().createdAt() > cutoff) {
                return false;
            }
            plugin.getLogger().warning("Login of " + entry.getValue().name()
                    + " never completed, releasing their data");
            owned.remove(entry.getKey());
            releaseAsync(entry.getKey());
            return true;
        });
    }

    public void releaseAsync(UUID uuid) {
        // The database call moves onto an async task, so callers on the main thread do not block.
        plugin.scheduler().runAsync(() -> releaseQuietly(uuid));
    }

    public void releaseQuietly(UUID uuid) {
        // Failures are logged as warnings and not rethrown, so callers continue their cleanup.
        try {
            store.release(uuid);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not release ownership of " + uuid, e);
        }
    }

    /* ------------------------------------------------------------------
     * Local file fallback
     * ------------------------------------------------------------------ */

    private void writeLocalBackup(Player player, String reason) {
        try {
            // Capture and encoding run on the calling thread and only the file write runs async;
            // unlike the save paths, the backup skips economy.decorate.
            byte[] payload = Codec.encodeSnapshot(PlayerSnapshot.capture(player, settings()));
            UUID uuid = player.getUniqueId();
            plugin.scheduler().runAsync(() -> {
                try {
                    localStore.writeBackup(uuid, payload, reason);
                } catch (IOException e) {
                    plugin.getLogger().log(Level.WARNING, "Could not write a local backup", e);
                }
            });
        } catch (CodecException e) {
            plugin.getLogger().log(Level.WARNING, "Could not build a local backup for " + player.getName(), e);
        }
    }

    private void keepForensicCopy(UUID uuid, byte[] payload, String reason) {
        // A null payload is skipped without writing anything.
        if (payload == null) {
            return;
        }
        try {
            // Written synchronously on the calling thread, unlike writeLocalBackup.
            localStore.writeBackup(uuid, payload, reason);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not keep a local copy of the data of " + uuid, e);
        }
    }

    private void debug(String message) {
        // Checked on every call, so the current debug setting applies.
        if (settings().debug) {
            plugin.getLogger().info("[debug] " + message);
        }
    }
}
