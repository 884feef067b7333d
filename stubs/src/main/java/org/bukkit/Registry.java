// Stand-in for Bukkit's Registry: only what BelvoNia calls.
package org.bukkit;

/** A set of keyed entries, looked up by key. */
public interface Registry<T extends Keyed> extends Iterable<T> {

    /** The entry with this key, or null when unknown. */
    T get(NamespacedKey key);
}
