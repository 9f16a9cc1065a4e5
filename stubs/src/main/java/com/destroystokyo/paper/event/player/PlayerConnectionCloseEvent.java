// Stand-in for Paper's PlayerConnectionCloseEvent: fired for every closed connection (not the real API).
package com.destroystokyo.paper.event.player;

import java.util.UUID;

public record PlayerConnectionCloseEvent(UUID getPlayerUniqueId, String getPlayerName) {
}
