// Stand-in for Bukkit's InvalidConfigurationException: only what BelvoNia calls.
package org.bukkit.configuration;

/** Thrown when a configuration's text cannot be read, e.g. malformed YAML. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
