// Stand-in for Bukkit's PlayerInventory: only what BelvoNia calls.
package org.bukkit.inventory;

/** A player's 36 storage slots: 0-8 the hotbar, 9-35 the main inventory. */
public interface PlayerInventory extends Inventory {
}
