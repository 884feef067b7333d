// Stand-in for Bukkit's Event: the base of every event the server fires.
package org.bukkit.event;

/** An event that listeners receive. */
public abstract class Event {
}
