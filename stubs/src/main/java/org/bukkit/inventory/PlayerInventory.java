// Stand-in for the server API: 36 storage slots and a chestplate slot.
package org.bukkit.inventory;

import java.util.Arrays;

/**
 * Storage and chestplate only; Bukkit's also has other armour, offhand.
 */
public final class PlayerInventory {
    private ItemStack[] storage = new ItemStack[36];
    private ItemStack chestplate;

    public ItemStack[] getStorageContents() {
        return storage.clone();
    }

    public void setStorageContents(ItemStack[] items) {
        if (items.length > 36) throw new IllegalArgumentException("at most 36 storage slots");
        storage = Arrays.copyOf(items, 36);
    }

    public ItemStack getChestplate() {
        return chestplate;
    }

    public void setChestplate(ItemStack item) {
        chestplate = item;
    }
}
