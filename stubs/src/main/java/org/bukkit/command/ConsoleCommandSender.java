// Stand-in for Bukkit's ConsoleCommandSender.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
