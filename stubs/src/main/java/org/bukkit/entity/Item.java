// Stand-in for Bukkit's dropped item entity.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item lying in the world. */
public interface Item {

    ItemStack getItemStack();
}
