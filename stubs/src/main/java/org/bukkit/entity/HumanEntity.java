// Stand-in for Bukkit's HumanEntity: only what BelvoNia calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human with an inventory and an open inventory view. */
public interface HumanEntity {

    String getName();

    UUID getUniqueId();

    PlayerInventory getInventory();

    /** The open view; with no menu open its top is the player's own crafting grid. */
    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
