// Stand-in for Bukkit's ItemStack: a material and an amount, with Paper's byte form (not the real API).
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;

import org.bukkit.Material;

public record ItemStack(Material getType, int getAmount) {

    /** Paper refuses to serialise air. */
    public byte[] serializeAsBytes() {
        if (getType.isAir()) {
            throw new IllegalArgumentException("Cannot serialize air");
        }
        return (getType.name() + ":" + getAmount).getBytes(StandardCharsets.UTF_8);
    }

    /** An unknown material or a malformed form throws, as an unreadable item does in Paper. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        int colon = text.lastIndexOf(':');
        return new ItemStack(Material.valueOf(text.substring(0, colon)), Integer.parseInt(text.substring(colon + 1)));
    }

    @Override
    public String toString() {
        return getType + " x" + getAmount;
    }
}
