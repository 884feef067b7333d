// Stand-in for Bukkit's MemoryConfiguration: only what BelvoNia calls.
package org.bukkit.configuration;

/** A root section held in memory, with optional defaults. */
public class MemoryConfiguration extends MemorySection implements Configuration {

    Configuration defaults;

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }
}
