// Stand-in for Bukkit's Registry: the potion effect registry only (not the real API).
package org.bukkit;

import org.bukkit.potion.PotionEffectType;

public interface Registry<T> {
    Registry<PotionEffectType> EFFECT = PotionEffectType::getByKey;

    T get(NamespacedKey key);
}
