// Stand-in for Bukkit's Location: a point in a world.
package org.bukkit;

/** A position in a world. */
public record Location(World world, double x, double y, double z) {

    public World getWorld() {
        return world;
    }

    @Override
    public String toString() {
        return world.getName() + " " + x + ", " + y + ", " + z;
    }
}
