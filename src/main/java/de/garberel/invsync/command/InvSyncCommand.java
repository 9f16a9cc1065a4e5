/*
 * Handles the /invsync admin command and its tab completion. A first argument is accepted only if
 * it is on the subcommand list, and each one needs its own invsync.admin.<name> permission. Work
 * that touches the database or disk runs through the scheduler's async runner, and results are
 * sent back to the sender as they arrive. A restore reads and fully decodes a copy off-thread. It
 * then hands the copy to the player's own thread, checks again that the player is still online and
 * synchronised, keeps the current state as a snapshot, and applies the copy.
 */
package de.garberel.invsync.command;

import de.garberel.invsync.InvSync;
import de.garberel.invsync.data.Codec;
import de.garberel.invsync.data.CodecException;
import de.garberel.invsync.data.PlayerSnapshot;
import de.garberel.invsync.storage.LocalStore;
import de.garberel.invsync.storage.PlayerStore;
import de.garberel.invsync.sync.SyncService;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** The {@code /invsync} admin command. */
public final class InvSyncCommand implements CommandExecutor, TabCompleter {

    /**
     * This list is checked before permissions, so an unknown subcommand shows the help instead of
     * a permission error. It also sets the tab-completion order.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("status", "save", "unlock", "snapshots", "backups", "restore", "reload");

    /**
     * Formats epoch milliseconds in the server's default time zone. It is used for snapshot times
     * and for timestamp ids of local copies.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private final InvSync plugin;
    private final SyncService sync;
    private final PlayerStore store;
    private final LocalStore localStore;

    public InvSyncCommand(InvSync plugin, SyncService sync, PlayerStore store, LocalStore localStore) {
        this.plugin = plugin;
        this.sync = sync;
        this.store = store;
        this.localStore = localStore;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Lowercased with Locale.ROOT so "SAVE" and "save" match the same way in every locale.
        String sub = args[0].toLowerCase(java.util.Locale.ROOT);
        if (!SUBCOMMANDS.contains(sub)) {
            sendHelp(sender);
            return true;
        }
        // Each subcommand has its own node. For example, restore needs invsync.admin.restore.
        if (!sender.hasPermission("invsync.admin." + sub)) {
            plugin.messages().send(sender, "no-permission");
            return true;
        }
        switch (sub) {
            case "status" -> status(sender);
            case "save" -> save(sender, args);
            case "unlock" -> unlock(sender, args);
            case "snapshots" -> snapshots(sender, args);
            case "backups" -> backups(sender, args);
            case "restore" -> restore(sender, args);
            case "reload" -> {
                plugin.reloadSettings();
                plugin.messages().send(sender, "reload-complete");
                sender.sendMessage(plugin.messages().text(
                        "&7Database settings and the server id are only read on startup."));
            }
            // Cannot be reached after the list check above, but it falls back to the help.
            default -> sendHelp(sender);
        }
        // Always returns true so Bukkit never prints the plugin.yml usage text.
        return true;
    }

    // ---------------------------------------------------------------- status

    private void status(CommandSender sender) {
        sender.sendMessage(plugin.messages().text("&bInvSYNC &7status"));
        sender.sendMessage(plugin.messages().text("&7Server id: &f" + store.serverId()));
        // Compares players whose data this server owns with all online players. A gap means some
        // players are not synchronised.
        sender.sendMessage(plugin.messages().text("&7Owned sessions: &f" + sync.ownedPlayers().size()
                + " &7of &f" + Bukkit.getOnlinePlayers().size() + " &7online"));
        sender.sendMessage(plugin.messages().text("&7Logins in flight: &f" + sync.pendingLoginCount()));
        int parked = localStore.pendingCount();
        sender.sendMessage(plugin.messages().text(parked == 0
                ? "&7Parked saves: &a0"
                : "&7Parked saves: &c" + parked + " &7(database was unreachable)"));

        // Counting players hits the database, so it runs off the main thread.
        plugin.scheduler().runAsync(() -> {
            try {
                // Runs off the main thread. This line arrives after the lines above, and failing
                // to count is reported as "unreachable".
                int players = store.countPlayers();
                sender.sendMessage(plugin.messages().text("&7Database: &areachable&7, &f"
                        + players + " &7player(s) stored"));
            } catch (SQLException e) {
                sender.sendMessage(plugin.messages().text("&7Database: &cunreachable &7("
                        + e.getMessage() + ")"));
            }
        });
    }

    // ------------------------------------------------------------------ save

    private void save(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.messages().text("&cUsage: /invsync save <player>"));
            return;
        }
        // Exact name match among players online on this server only.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            plugin.messages().send(sender, "player-not-found");
            return;
        }
        // Players not tracked by the sync service are not saved by this command.
        if (!sync.isSynchronised(target.getUniqueId())) {
            sender.sendMessage(plugin.messages().text("&e" + target.getName()
                    + " is not being synchronised."));
            return;
        }
        sync.captureAndSave(target, false, "manual");
        sender.sendMessage(plugin.messages().text("&aSaved &f" + target.getName() + "&a."));
    }

    // ---------------------------------------------------------------- unlock

    private void unlock(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.messages().text("&cUsage: /invsync unlock <player>"));
            return;
        }
        String name = args[1];
        // The name lookup may query the database, so the whole unlock runs async.
        plugin.scheduler().runAsync(() -> {
            try {
                UUID uuid = resolve(name);
                if (uuid == null) {
                    plugin.messages().send(sender, "player-not-found");
                    return;
                }
                // A null holder means no server claims the player, and there is nothing to
                // release.
                String holder = store.holderOf(uuid);
                if (holder == null) {
                    sender.sendMessage(plugin.messages().text("&e" + name
                            + " is not claimed by any server."));
                    return;
                }
                // Releasing while the player is loaded here would let a second
                // server load their data. Refuse.
                if (Bukkit.getPlayerExact(name) != null) {
                    sender.sendMessage(plugin.messages().text("&cRefusing: &f" + name
                            + " &cis online here. Unlocking now would let a second server load "
                            + "their data while they are still playing."));
                    return;
                }
                // Releases the claim unconditionally, then logs a warning naming the sender and
                // the previous holder.
                store.forceRelease(uuid);
                sender.sendMessage(plugin.messages().text("&aReleased &f" + name
                        + "&a, previously held by &f" + holder + "&a."));
                plugin.getLogger().warning(sender.getName() + " force released the data of "
                        + name + " (was held by " + holder + ")");
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "unlock failed", e);
                sender.sendMessage(plugin.messages().text("&cDatabase error: " + e.getMessage()));
            }
        });
    }

    // ------------------------------------------------------------ snapshots

    private void snapshots(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.messages().text("&cUsage: /invsync snapshots <player>"));
            return;
        }
        String name = args[1];
        plugin.scheduler().runAsync(() -> {
            try {
                UUID uuid = resolve(name);
                if (uuid == null) {
                    plugin.messages().send(sender, "player-not-found");
                    return;
                }
                // Each line below shows the snapshot id, its creation time and its save reason.
                // The id is what restore expects.
                List<PlayerStore.SnapshotInfo> snapshots = store.listSnapshots(uuid);
                if (snapshots.isEmpty()) {
                    sender.sendMessage(plugin.messages().text("&eNo snapshots stored for &f" + name + "&e."));
                    return;
                }
                sender.sendMessage(plugin.messages().text("&b" + snapshots.size()
                        + " &7snapshot(s) for &f" + name));
                for (PlayerStore.SnapshotInfo info : snapshots) {
                    sender.sendMessage(plugin.messages().text("  &7#&f" + info.id()
                            + " &8| &7" + TIME.format(Instant.ofEpochMilli(info.createdAt()))
                            + " &8| &7" + info.reason()));
                }
                sender.sendMessage(plugin.messages().text(
                        "&7Restore with &f/invsync restore " + name + " <id>"));
            } catch (SQLException e) {
                sender.sendMessage(plugin.messages().text("&cDatabase error: " + e.getMessage()));
            }
        });
    }

    // --------------------------------------------------------------- backups

    /**
     * Lists the copies on this server's own disk, newest first.
     */
    private void backups(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.messages().text("&cUsage: /invsync backups <player>"));
            return;
        }
        String name = args[1];
        plugin.scheduler().runAsync(() -> {
            UUID uuid;
            try {
                // The lookup gets its own try because only it can throw SQLException. Listing
                // local files does not.
                uuid = resolve(name);
            } catch (SQLException e) {
                sender.sendMessage(plugin.messages().text("&cDatabase error: " + e.getMessage()));
                return;
            }
            if (uuid == null) {
                plugin.messages().send(sender, "player-not-found");
                return;
            }
            // Per the method comment, files come back newest first, and the output keeps that
            // order.
            List<Path> files = localStore.listBackups(uuid);
            if (files.isEmpty()) {
                sender.sendMessage(plugin.messages().text("&eNo local copies of &f" + name
                        + " &eon this server."));
                return;
            }
            sender.sendMessage(plugin.messages().text("&b" + files.size() + " &7local cop"
                    + (files.size() == 1 ? "y" : "ies") + " of &f" + name
                    + " &7on this server, newest first. Click one to fill in the restore command."));
            for (Path path : files) {
                String rest = path.getFileName().toString();
                // "<uuid>-<id>-<reason>.snapshot"
                rest = rest.substring(37, rest.length() - ".snapshot".length());
                int dash = rest.indexOf('-');
                // A name with no dash, or one that starts with a dash, has no id part and is
                // skipped.
                if (dash <= 0) {
                    continue;
                }
                String id = rest.substring(0, dash);
                String when = id;
                try {
                    // A numeric id is treated as epoch milliseconds and shown as a time. Otherwise
                    // the raw id stays in when.
                    when = TIME.format(Instant.ofEpochMilli(Long.parseLong(id)));
                } catch (NumberFormatException ignored) {
                    // Not a timestamp id; show it raw.
                }
                // The id is directly usable in restore, so make it clickable.
                String command = "/invsync restore " + name + " local:" + id;
                sender.sendMessage(plugin.messages().text("  &7" + when
                        + " &8| &7" + describe(rest.substring(dash + 1))
                        + " &8| &flocal:" + id)
                        .clickEvent(ClickEvent.suggestCommand(command))
                        .hoverEvent(HoverEvent.showText(Component.text(command))));
            }
            sender.sendMessage(plugin.messages().text(
                    "&7The player has to be online on this server for the restore."));
        });
    }

    private static String describe(String reason) {
        // Known reasons get an explanation, and any other reason is shown as stored.
        return switch (reason) {
            case "refused" -> "&csave refused after a server switch";
            case "unreadable" -> "&crefused save after a server switch, or stored data that could not be read";
            case "superseded" -> "&eparked save that was outdated";
            case "before-apply" -> "state on this server before synchronised data was applied";
            default -> reason;
        };
    }

    // --------------------------------------------------------------- restore

    private void restore(CommandSender sender, String[] args) {
        // Both a player and a source are required.
        if (args.length < 3) {
            sender.sendMessage(plugin.messages().text(
                    "&cUsage: /invsync restore <player> <id|local:id>"));
            return;
        }
        // The player must be online here, because the copy is applied to the live player.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.messages().text(
                    "&cThe player has to be online to receive a restore."));
            return;
        }
        if (!sync.isSynchronised(target.getUniqueId())) {
            sender.sendMessage(plugin.messages().text("&c" + target.getName()
                    + " is not being synchronised right now."));
            return;
        }
        // Lowercasing makes "LOCAL:12345" work the same as "local:12345".
        String source = args[2].toLowerCase(java.util.Locale.ROOT);
        boolean local = source.startsWith("local:");
        long id;
        try {
            // Both forms need a numeric id. For example, "local:abc" and "latest" are both
            // rejected here.
            id = Long.parseLong(local ? source.substring("local:".length()) : source);
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.messages().text("&cThat is not a snapshot id or local:<id>."));
            return;
        }
        // The label for local copies reads the id as a timestamp. It is used in the sender message
        // and the log.
        String label = local ? "local copy " + TIME.format(Instant.ofEpochMilli(id))
                : "snapshot #" + id;
        UUID uuid = target.getUniqueId();
        plugin.scheduler().runAsync(() -> {
            byte[] payload;
            PlayerSnapshot snapshot;
            try {
                if (local) {
                    // Match the exact file, never anything else. The name carries
                    // the uuid as well, so a copy of another player can be neither
                    // found nor applied here by accident.
                    String marker = uuid + "-" + id + "-";
                    // The marker ends with a dash, so id 12 cannot match a file for id 123. Since
                    // it starts with the UUID, only this player's files can match.
                    List<Path> matches = localStore.listBackups(uuid).stream()
                            .filter(file -> file.getFileName().toString().startsWith(marker))
                            .toList();
                    // A restore goes ahead only with exactly one match. Zero or several matches
                    // are refused and point to the backups listing.
                    if (matches.size() != 1) {
                        sender.sendMessage(plugin.messages().text("&c"
                                + (matches.isEmpty() ? "No" : "More than one")
                                + " local copy local:" + id + " for that player, see /invsync backups "
                                + target.getName()));
                        return;
                    }
                    payload = localStore.readBackup(matches.get(0));
                } else {
                    payload = store.snapshotPayload(uuid, id);
                    if (payload == null) {
                        sender.sendMessage(plugin.messages().text("&cNo snapshot #" + id
                                + " for that player."));
                        return;
                    }
                }
                // Fully decoding here means a damaged copy is reported before anything is
                // scheduled on the player.
                snapshot = Codec.decodeSnapshot(payload);
                snapshot.decode(); // validate everything before we touch the player
            } catch (SQLException e) {
                sender.sendMessage(plugin.messages().text("&cDatabase error: " + e.getMessage()));
                return;
            } catch (IOException e) {
                sender.sendMessage(plugin.messages().text("&cThat local copy cannot be read: "
                        + e.getMessage()));
                return;
            } catch (CodecException e) {
                sender.sendMessage(plugin.messages().text("&cThat copy cannot be read: "
                        + e.getMessage()));
                return;
            }

            // Apply on the player's thread, and only while the same player is
            // still loaded there.
            Player holder = Bukkit.getPlayer(uuid);
            // A null here means the player left during the async read.
            if (holder == null) {
                sender.sendMessage(plugin.messages().text("&cThe player left before the restore could be applied."));
                return;
            }
            // Applies on the thread that owns the player. Online status and sync state are checked
            // again because the player may have left in the meantime.
            plugin.scheduler().runAtEntity(holder, () -> {
                Player online = Bukkit.getPlayer(uuid);
                if (online == null || !sync.isSynchronised(uuid)) {
                    sender.sendMessage(plugin.messages().text(
                            "&cThe player left before the restore could be applied."));
                    return;
                }
                try {
                    // Keep the current state as a snapshot first—a restore must
                    // never be irreversible.
                    byte[] current = Codec.encodeSnapshot(PlayerSnapshot.capture(online, plugin.settings()));

                    // The current state was captured just above. Applying first would lose it. The
                    // restored state is then saved with reason "restore".
                    snapshot.apply(online, plugin.settings());
                    sync.captureAndSave(online, false, "restore");

                    // The pre-restore copy is written async under reason "before-restore". If that
                    // write fails, it is only logged and the restore stays applied.
                    plugin.scheduler().runAsync(() -> {
                        try {
                            store.addSnapshot(uuid, current, "before-restore");
                        } catch (SQLException e) {
                            plugin.getLogger().log(java.util.logging.Level.WARNING,
                                    "Could not keep the state before the restore", e);
                        }
                    });

                    sender.sendMessage(plugin.messages().text("&aRestored " + label
                            + " &afor &f" + online.getName()
                            + "&a. The previous state is kept as a snapshot."));
                    plugin.getLogger().warning(sender.getName() + " restored " + label
                            + " for " + online.getName());
                } catch (CodecException e) {
                    sender.sendMessage(plugin.messages().text("&cRestore failed: " + e.getMessage()));
                }
            });
        });
    }

    // ----------------------------------------------------------------- util

    private UUID resolve(String name) throws SQLException {
        // Online players are resolved from the server without a database call. Anyone else comes
        // from the store, and null means unknown.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online.getUniqueId();
        }
        return store.findUuid(name);
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(plugin.messages().text("&bInvSYNC &7commands"));
        sender.sendMessage(plugin.messages().text("  &f/invsync status &8- &7connection, ownership, parked saves"));
        sender.sendMessage(plugin.messages().text("  &f/invsync save <player> &8- &7write their data now"));
        sender.sendMessage(plugin.messages().text("  &f/invsync unlock <player> &8- &7release data stuck on a dead server"));
        sender.sendMessage(plugin.messages().text("  &f/invsync snapshots <player> &8- &7list restorable copies"));
        sender.sendMessage(plugin.messages().text("  &f/invsync backups <player> &8- &7list copies on this server's disk"));
        sender.sendMessage(plugin.messages().text("  &f/invsync restore <player> <id|local:id> &8- &7roll back to a copy"));
        sender.sendMessage(plugin.messages().text("  &f/invsync reload &8- &7re-read config.yml"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First argument: subcommands the sender may use whose names start with what was typed,
        // compared in lowercase.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            for (String sub : SUBCOMMANDS) {
                if (sender.hasPermission("invsync.admin." + sub)
                        && sub.startsWith(args[0].toLowerCase(java.util.Locale.ROOT))) {
                    subs.add(sub);
                }
            }
            return subs;
        }
        // Second argument: online player names matching the typed prefix, case-insensitively, for
        // every subcommand except status and reload.
        if (args.length == 2 && !args[0].equalsIgnoreCase("status") && !args[0].equalsIgnoreCase("reload")) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase(java.util.Locale.ROOT)
                        .startsWith(args[1].toLowerCase(java.util.Locale.ROOT))) {
                    names.add(player.getName());
                }
            }
            return names;
        }
        // Returns an empty list rather than null, because null makes Bukkit fall back to its
        // default player-name completion.
        return Collections.emptyList();
    }
}
