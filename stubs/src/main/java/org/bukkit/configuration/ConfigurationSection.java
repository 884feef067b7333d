// Stand-in for Bukkit's ConfigurationSection: only what BelvoNia calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A map of values addressed by dotted paths ("a.b.c"); reads fall back to the root's defaults.
 */
public interface ConfigurationSection {

    /**
     * Declares only part of Bukkit's ConfigurationSection; getters here behave as MemorySection
     * implements them.
     */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean isString(String path);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    boolean isList(String path);

    List<String> getStringList(String path);

    String getCurrentPath();

    List<String> getComments(String path);

    void setComments(String path, List<String> comments);

    List<String> getInlineComments(String path);

    void setInlineComments(String path, List<String> comments);
}
