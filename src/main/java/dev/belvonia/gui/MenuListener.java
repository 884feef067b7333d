package dev.belvonia.gui;

import dev.belvonia.BelvoNia;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;

/**
 * The single listener for every plugin inventory. Identifies menus through
 * their inventory holder, never through titles.
 *
 * Every click in a plugin menu is cancelled. A button click coming sooner than
 * the configured GUI click delay after the player's last accepted one is
 * ignored. The delay comes from {@code plugin.pluginConfig().guiClickDelay()}.
 */
public final class MenuListener implements Listener {

    private final BelvoNia plugin;
    /**
     * Holds the time of each player's last accepted click. The entry is removed on quit.
     */
    private final Map<UUID, Instant> lastActions = new HashMap<>();

    public MenuListener(BelvoNia plugin) {
        this.plugin = plugin;
    }

    /** One action per player in the configured window; 0 disables the lock. */
    private boolean isTooFast(Player player) {
        final var delay = plugin.pluginConfig().guiClickDelay();
        final var now = Instant.now();
        final var last = lastActions.get(player.getUniqueId());
        // With a 500 ms delay, clicks at 0 and 300 ms leave the second ignored. A rejected click
        // doesn't update the time. A zero delay never compares below zero, so every click passes.
        if (last != null && Duration.between(last, now).compareTo(delay) < 0) {
            return true;
        }
        lastActions.put(player.getUniqueId(), now);
        return false;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder(false) instanceof Menu menu)) {
            return; // Someone else's inventory.
        }

        // Cancelling comes before every other check, so no click in a menu can move an item,
        // including on decoration or in the player's own inventory.
        event.setCancelled(true);

        final var clicked = event.getClickedInventory();
        // Clicks in the lower inventory, including shift-clicks, stay cancelled but trigger
        // nothing.
        if (clicked == null || clicked != event.getInventory()) {
            return; // The player's own inventory - locked while a menu is open.
        }

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        final var button = menu.buttonAt(event.getSlot());
        if (button == null) {
            return; // Decoration.
        }

        // This runs before isTooFast, so a disallowed click records no time and doesn't delay the
        // next one.
        if (!button.accepts(event.getClick())) {
            plugin.debug("Ignored " + event.getClick() + " click of " + player.getName()
                    + " on slot " + event.getSlot() + " (not allowed for this button).");
            return;
        }

        if (isTooFast(player)) {
            plugin.debug("Ignored " + event.getClick() + " click of " + player.getName()
                    + " on slot " + event.getSlot() + " (clicked again too quickly).");
            return;
        }

        // After a menu switch the player may not be in the menu we handed
        // them - bail out instead of acting on a stale button.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The action runs on the next tick, outside the click event, because it may open or
            // close inventories. Inventories are compared by identity.
            if (player.getOpenInventory().getTopInventory() == menu.getInventory()) {
                button.onClick().accept(player);
            }
        });
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder(false) instanceof Menu) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder(false) instanceof Menu menu
                && event.getPlayer() instanceof Player player) {
            // Lets the menu stop its own per-menu work, such as the calendar's refresh timer.
            menu.onClose(player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastActions.remove(event.getPlayer().getUniqueId());
    }
}
