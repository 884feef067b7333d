// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

/** A loaded plugin. */
public interface Plugin {

    String getName();

    boolean isEnabled();

    Logger getLogger();

    Server getServer();
}
