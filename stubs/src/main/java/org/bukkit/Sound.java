// Stand-in for Bukkit's Sound: only what BelvoNia calls.
package org.bukkit;

/** A vanilla sound event. */
public interface Sound extends Keyed {
}
