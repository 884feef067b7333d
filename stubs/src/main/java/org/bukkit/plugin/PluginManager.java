// Stand-in for Bukkit's PluginManager: only what BelvoNia calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Registers listeners, fires events and disables plugins. */
public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    <T extends Event> T callEvent(T event);

    void disablePlugin(Plugin plugin);
}
