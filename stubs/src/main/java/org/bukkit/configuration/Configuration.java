// Stand-in for Bukkit's Configuration: only what BelvoNia calls.
package org.bukkit.configuration;

/** A root section that can fall back to a configuration of defaults. */
public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);
}
