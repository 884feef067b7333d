// Stand-in for Bukkit's IllegalPluginAccessException.
package org.bukkit.plugin;

/** Thrown when a disabled plugin asks the server for something. */
public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
