/*
 * Wires player connection events to the sync and economy services. When enabled, pre-login claims
 * the player's data through the sync service and refuses the login with a kick message on a
 * blocking outcome. Join and quit hand the player to the sync service, with economy state captured
 * at LOWEST priority before the MONITOR quit handler runs. Every connection close abandons any
 * pending login claim.
 */
package de.garberel.invsync.listener;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;

import de.garberel.invsync.InvSync;
import de.garberel.invsync.economy.EconomyService;
import de.garberel.invsync.sync.SyncService;

import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Holds the pre-login gate and the join / quit handoff to the sync service.
 */
public final class ConnectionListener implements Listener {

    private final InvSync plugin;
    private final SyncService sync;
    private final EconomyService economy;
    /**
     * When false, onPreLogin returns at once and makes no claim.
     */
    private final boolean claimOnPreLogin;

    public ConnectionListener(InvSync plugin, SyncService sync, EconomyService economy, boolean claimOnPreLogin) {
        this.plugin = plugin;
        this.sync = sync;
        this.economy = economy;
        this.claimOnPreLogin = claimOnPreLogin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        if (!claimOnPreLogin) {
            return;
        }
        // A login already disallowed by an earlier handler is left alone, so no claim is taken for
        // a player who will not join.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        Component refusal = refusal(plugin, sync.prepareLogin(event.getUniqueId(), event.getName()));
        if (refusal != null) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, refusal);
        }
    }

    /** The kick message for a refused login, or {@code null} when the player may continue. */
    static Component refusal(InvSync plugin, SyncService.LoginOutcome outcome) {
        // Four statuses map to message keys read through the plugin's messages, and any other
        // status yields null.
        return switch (outcome.status()) {
            case BUSY -> plugin.messages().plain("kick-locked");
            case NEWER_DATA -> plugin.messages().plain("kick-newer-data");
            case LOAD_ERROR_DENY -> plugin.messages().plain("kick-load-error");
            case DATABASE_ERROR_DENY -> plugin.messages().plain("kick-database");
            default -> null;
        };
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        // HIGHEST runs after join handlers at lower priorities, so they have finished when the
        // sync service takes over the player.
        sync.handleJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuitEarly(PlayerQuitEvent event) {
        // Captures economy state before the sync quit handler runs.
        economy.captureOnQuit(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // MONITOR runs last, after the LOWEST economy capture and any other quit handlers.
        sync.handleQuit(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onConnectionClose(PlayerConnectionCloseEvent event) {
        // Release the claim of a login whose connection closed.
        sync.abandonLogin(event.getPlayerUniqueId());
    }
}
