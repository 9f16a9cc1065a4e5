/*
 * Gates logins during the configuration phase by asking the sync service to prepare a login for
 * the connecting profile, and disconnects the player with a kick message when the outcome is a
 * refusal. It reuses ConnectionListener.refusal to map outcomes to messages, so both gates refuse
 * with the same texts. The connection may close while the claim is made, so it is checked again
 * afterwards and the login abandoned if the player is gone. available() lets callers skip
 * registering this listener on servers without the event class.
 */
package de.garberel.invsync.listener;

import com.destroystokyo.paper.profile.PlayerProfile;

import de.garberel.invsync.InvSync;
import de.garberel.invsync.sync.SyncService;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Optional login gate that runs during the connection configuration phase, before the player
 * is handed to the world.
 */
public final class ConfigurationListener implements Listener {

    private final InvSync plugin;
    private final SyncService sync;

    public ConfigurationListener(InvSync plugin, SyncService sync) {
        this.plugin = plugin;
        this.sync = sync;
    }

    /** True only when {@code AsyncPlayerConnectionConfigureEvent} exists on this server. */
    public static boolean available() {
        try {
            Class.forName("io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onConfigure(AsyncPlayerConnectionConfigureEvent event) {
        PlayerConfigurationConnection connection = event.getConnection();
        if (!connection.isConnected()) {
            return;
        }
        PlayerProfile profile = connection.getProfile();
        UUID uuid = profile.getId();
        if (uuid == null) {
            return;
        }
        // A player with this UUID who is already online is skipped, so no second claim is made for
        // them.
        if (plugin.getServer().getPlayer(uuid) != null) {
            return;
        }

        Component refusal = ConnectionListener.refusal(plugin, sync.prepareLogin(uuid, profile.getName()));
        if (refusal != null) {
            connection.disconnect(refusal);
            return;
        }
        if (!connection.isConnected()) {
            // The player dropped during the claim: release it.
            sync.abandonLogin(uuid);
        }
    }
}
