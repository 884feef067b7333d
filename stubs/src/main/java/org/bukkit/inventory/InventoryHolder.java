// Stand-in for Bukkit's InventoryHolder: only what BelvoNia calls.
package org.bukkit.inventory;

/** Owns an inventory; menus use themselves as holder. */
public interface InventoryHolder {

    Inventory getInventory();
}
