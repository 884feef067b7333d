// Stand-in for Bukkit's Cancellable.
package org.bukkit.event;

/** An event that can be cancelled. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
