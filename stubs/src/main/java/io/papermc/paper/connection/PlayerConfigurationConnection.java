// Stand-in for Paper's PlayerConfigurationConnection: a connection in the configuration phase (not the real API).
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.text.Component;

public final class PlayerConfigurationConnection {
    private final PlayerProfile profile;
    private volatile Component disconnectReason;

    public PlayerConfigurationConnection(PlayerProfile profile) {
        this.profile = profile;
    }

    public PlayerProfile getProfile() {
        return profile;
    }

    public boolean isConnected() {
        return disconnectReason == null;
    }

    public void disconnect(Component reason) {
        disconnectReason = reason;
    }

    /** Null while connected. */
    public Component disconnectReason() {
        return disconnectReason;
    }
}
