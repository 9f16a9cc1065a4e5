// Stand-in for Bukkit's Inventory: a fixed number of slots (not the real API).
package org.bukkit.inventory;

import java.util.Arrays;

public class Inventory {
    private final ItemStack[] slots;

    public Inventory(int size) {
        slots = new ItemStack[size];
    }

    public int getSize() {
        return slots.length;
    }

    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    /** As in Bukkit, more items than slots is refused; fewer leaves the rest empty. */
    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + slots.length + " or less");
        }
        Arrays.fill(slots, null);
        System.arraycopy(items, 0, slots, 0, items.length);
    }
}
