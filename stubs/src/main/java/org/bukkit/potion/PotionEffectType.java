// Stand-in for Bukkit's PotionEffectType: a few effect types, known by key (not the real API).
package org.bukkit.potion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;

public final class PotionEffectType {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new ConcurrentHashMap<>();

    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness");
    public static final PotionEffectType HASTE = new PotionEffectType("haste");
    public static final PotionEffectType STRENGTH = new PotionEffectType("strength");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("jump_boost");
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("fire_resistance");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision");

    private final NamespacedKey key;

    private PotionEffectType(String key) {
        this.key = new NamespacedKey("minecraft", key);
        BY_KEY.put(this.key, this);
    }

    public static PotionEffectType getByKey(NamespacedKey key) {
        // Only these eight types exist here, so any other key that Bukkit would resolve gives
        // null.
        return key == null ? null : BY_KEY.get(key);
    }

    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
