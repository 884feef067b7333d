// Stand-in for Bukkit's BukkitScheduler: only what BelvoNia calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the main thread, which ticks 20 times a second, or off it. Every method throws
 * {@link org.bukkit.plugin.IllegalPluginAccessException} for a disabled plugin.
 */
public interface BukkitScheduler {

    /** Runs on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
