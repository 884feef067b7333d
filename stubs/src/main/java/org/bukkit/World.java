// Stand-in for Bukkit's World: only what BelvoNia calls.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A world items can be dropped into. */
public interface World {

    String getName();

    Item dropItem(Location location, ItemStack item);
}
