// Stand-in for Bukkit's EventPriority: handlers run in this order.
package org.bukkit.event;

/** The order in which handlers run, first to last. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
