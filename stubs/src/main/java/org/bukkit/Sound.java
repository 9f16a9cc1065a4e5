// Stand-in for Bukkit's Sound: the one sound the plugin plays (not the real API).
package org.bukkit;

public enum Sound { ENTITY_EXPERIENCE_ORB_PICKUP }
