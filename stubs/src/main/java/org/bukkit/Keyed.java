// Stand-in for Bukkit's Keyed: only what BelvoNia calls.
package org.bukkit;

/** Something identified by a namespaced key. */
public interface Keyed {

    NamespacedKey getKey();
}
