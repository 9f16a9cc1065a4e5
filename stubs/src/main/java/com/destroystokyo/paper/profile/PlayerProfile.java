// Stand-in for Paper's PlayerProfile (not the real API).
package com.destroystokyo.paper.profile;

import java.util.UUID;

public record PlayerProfile(UUID getId, String getName) {
}
