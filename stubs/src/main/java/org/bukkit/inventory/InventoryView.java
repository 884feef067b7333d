// Stand-in for Bukkit's InventoryView: a player's open top and bottom inventories.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player sees: an open top inventory above their own. */
public record InventoryView(HumanEntity player, Inventory top, Inventory bottom) {

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }
}
