// Stand-in for Bukkit's Player: only what BelvoNia calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.InventoryHolder;

/** An online player. */
public interface Player extends HumanEntity, CommandSender, InventoryHolder {

    /** The display name as a component. */
    Component name();

    World getWorld();

    Location getLocation();

    /** Resends the command tree to the client. */
    void updateCommands();
}
