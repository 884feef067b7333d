// Stand-in implementation of Bukkit's PlayerInventory (not Bukkit API).
package standin.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

/** A player's 36 storage slots: 0-8 the hotbar, 9-35 the main inventory. */
public class SimplePlayerInventory extends SimpleInventory implements PlayerInventory {

    public SimplePlayerInventory(InventoryHolder owner) {
        super(owner, 36, Component.text("Inventory"));
    }
}
