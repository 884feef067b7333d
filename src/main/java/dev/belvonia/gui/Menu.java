package dev.belvonia.gui;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * A plugin inventory that is its own holder, so {@link MenuListener} recognises it by
 * {@code getHolder(false) instanceof Menu}. Slots hold either a {@link MenuButton} or a plain item.
 */
public abstract class Menu implements InventoryHolder {

    private final Inventory inventory;
    private final Map<Integer, MenuButton> buttons = new HashMap<>();

    protected Menu(int rows, Component title) {
        this.inventory = Bukkit.createInventory(this, rows * 9, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Places the button's item in {@code slot} and remembers its action. */
    public void setButton(int slot, MenuButton button) {
        inventory.setItem(slot, button.item());
        buttons.put(slot, button);
    }

    /** Places an item without an action; {@code null} empties the slot. */
    public void setItem(int slot, ItemStack item) {
        inventory.setItem(slot, item);
        buttons.remove(slot);
    }

    /** The button in {@code slot}, or null for decoration and empty slots. */
    public MenuButton buttonAt(int slot) {
        return buttons.get(slot);
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    /** Called by {@link MenuListener} when the player closes this menu; does nothing by default. */
    protected void onClose(Player player) {
    }
}
