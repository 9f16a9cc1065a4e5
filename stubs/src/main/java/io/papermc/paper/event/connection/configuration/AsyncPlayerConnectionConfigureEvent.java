// Stand-in for Paper's AsyncPlayerConnectionConfigureEvent (Paper 1.21.7+) (not the real API).
package io.papermc.paper.event.connection.configuration;

import io.papermc.paper.connection.PlayerConfigurationConnection;

public record AsyncPlayerConnectionConfigureEvent(PlayerConfigurationConnection getConnection) {
}
