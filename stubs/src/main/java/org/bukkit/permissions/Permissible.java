// Stand-in for Bukkit's Permissible: only what BelvoNia calls.
package org.bukkit.permissions;

/** Something that holds permissions. */
public interface Permissible {

    boolean hasPermission(String permission);

    boolean isOp();
}
