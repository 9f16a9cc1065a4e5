// Stand-in for Bukkit's PotionEffect (not the real API).
package org.bukkit.potion;

public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier, boolean isAmbient,
                           boolean hasParticles, boolean hasIcon) {

    @Override
    public String toString() {
        return getType + " " + getDuration + " ticks, amplifier " + getAmplifier;
    }
}
