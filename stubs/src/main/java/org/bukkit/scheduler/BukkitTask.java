// Stand-in for Bukkit's BukkitTask.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    boolean isCancelled();

    void cancel();
}
