// Stand-in for Bukkit's ItemMeta: only what BelvoNia calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

/** The display name and lore of an item. */
public interface ItemMeta extends Cloneable {

    /** The display name, or null when unset. */
    Component displayName();

    void displayName(Component name);

    boolean hasDisplayName();

    /** The lore lines, or null when unset. */
    List<Component> lore();

    /** Sets the lore lines; null or empty clears them. */
    void lore(List<? extends Component> lore);

    boolean hasLore();

    ItemMeta clone();
}
