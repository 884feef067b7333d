// Stand-in for Bukkit's Inventory: only what BelvoNia and the stand-in server call.
package org.bukkit.inventory;

import java.util.HashMap;

/** A fixed number of item slots. */
public interface Inventory {

    int getSize();

    /** The stack in {@code slot}, or null when empty. */
    ItemStack getItem(int slot);

    /** Stores {@code item} in {@code slot}; null or air empties it. */
    void setItem(int slot, ItemStack item);

    /**
     * Adds the items, topping up similar stacks before using empty slots; returns what did not fit,
     * keyed by argument index. The given stacks may be changed.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** A copy of the slot array; empty slots are null. */
    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    void clear();

    InventoryHolder getHolder();

    InventoryHolder getHolder(boolean useSnapshot);
}
