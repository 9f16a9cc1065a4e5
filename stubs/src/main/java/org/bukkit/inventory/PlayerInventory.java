// Stand-in for Bukkit's PlayerInventory: 36 storage slots, 4 armor slots and the off-hand (not the real API).
package org.bukkit.inventory;

import org.bukkit.Material;

public final class PlayerInventory {
    private final Inventory storage = new Inventory(36);
    private final Inventory armor = new Inventory(4);
    private volatile ItemStack offhand;

    public ItemStack[] getStorageContents() {
        return storage.getContents();
    }

    public void setStorageContents(ItemStack[] items) {
        storage.setContents(items);
    }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return armor.getContents();
    }

    public void setArmorContents(ItemStack[] items) {
        armor.setContents(items);
    }

    /** Never null: an empty hand holds air, as in Bukkit. */
    public ItemStack getItemInOffHand() {
        return offhand == null ? new ItemStack(Material.AIR, 0) : offhand;
    }

    public void setItemInOffHand(ItemStack item) {
        offhand = item;
    }
}
