// Stand-in for Bukkit's AsyncPlayerPreLoginEvent with Paper's Component kick message (not the real API).
package org.bukkit.event.player;

import java.util.UUID;

import net.kyori.adventure.text.Component;

public final class AsyncPlayerPreLoginEvent {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final String name;
    private final UUID uuid;
    private volatile Result result = Result.ALLOWED;
    private volatile Component message;

    public AsyncPlayerPreLoginEvent(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        // Null until disallow is called in this stub, where Paper starts with an empty component.
        return message;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }
}
