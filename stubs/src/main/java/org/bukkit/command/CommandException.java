// Stand-in for Bukkit's CommandException.
package org.bukkit.command;

/** Thrown when a dispatched command fails while running. */
public class CommandException extends RuntimeException {

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
