// Stand-in for Bukkit's CommandSender: only what BelvoNia calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

/** A player or the console: receives messages and sounds, holds permissions. */
public interface CommandSender extends Audience, Permissible {

    String getName();
}
