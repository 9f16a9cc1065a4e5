// Stand-in for Bukkit's Material: a few materials suffice (not the real API).
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, OAK_LOG, TORCH, APPLE, BREAD, DIAMOND, EMERALD, IRON_INGOT, GOLD_INGOT, ENDER_PEARL,
    DIAMOND_SWORD, DIAMOND_PICKAXE, DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    SHIELD, TOTEM_OF_UNDYING;

    public boolean isAir() {
        return this == AIR;
    }
}
