package dev.belvonia.config;

import dev.belvonia.util.DebugLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads a YAML config file from the plugin data folder, creating it from the built-in
 * default on first run.
 */
public final class YamlFiles {

    private YamlFiles() {
    }

    /**
     * Loads {@code fileName}, saving the bundled version first if no file exists yet,
     * adding missing keys via {@link ConfigUpdater} and using the bundled file as defaults.
     * Throws on I/O and YAML errors.
     */
    public static YamlConfiguration load(JavaPlugin plugin, String fileName, DebugLogger debug)
            throws IOException, InvalidConfigurationException {
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            // Only a missing path triggers the copy; an existing path is loaded as it is.
            plugin.saveResource(fileName, false); // false = never overwrite
            debug.log("Created " + fileName + " from the built-in default.");
        }
        // This runs after the copy, so a freshly copied file already carries the bundled version
        // and is not changed. Update problems are only logged, and loading continues with the file
        // unchanged.
        ConfigUpdater.update(plugin, fileName, debug);
        YamlConfiguration yaml = new YamlConfiguration();
        // Unlike the update step, a broken file here throws to the caller.
        yaml.load(file);
        // The bundled file becomes the defaults for keys that are still missing.
        try (InputStream defaults = plugin.getResource(fileName)) {
            if (defaults != null) {
                yaml.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaults, StandardCharsets.UTF_8)));
            }
        }
        return yaml;
    }

    /**
     * Loads {@code fileName}, saving the bundled version first if no file exists
     * yet, but never changing an existing file.
     */
    public static YamlConfiguration loadWithoutUpdates(JavaPlugin plugin, String fileName, DebugLogger debug)
            throws IOException, InvalidConfigurationException {
        // Missing keys are neither added to the file nor backed by defaults.
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            plugin.saveResource(fileName, false);
            debug.log("Created " + fileName + " from the built-in default.");
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file);
        return yaml;
    }
}
