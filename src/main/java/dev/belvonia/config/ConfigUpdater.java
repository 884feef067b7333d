package dev.belvonia.config;

import dev.belvonia.util.DebugLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps the bundled YAML config files current across plugin updates.
 *
 * <p>When the bundled default of a file carries a {@code config-version} above
 * the one the server's file has, the keys missing from the server's file are
 * merged into it.
 * Existing values are left untouched - the update is purely additive, and a
 * timestamped backup ({@code <file>.bak-<timestamp>}) is written before the
 * file is saved.
 */
public final class ConfigUpdater {

    public static final String VERSION_KEY = "config-version";

    private static final DateTimeFormatter BACKUP_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private ConfigUpdater() {
    }

    /** Updates {@code fileName} in the plugin data folder if there is a new version; never throws. */
    public static void update(JavaPlugin plugin, String fileName, DebugLogger debug) {
        Logger logger = plugin.getLogger();
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.isFile()) {
            return; // first install - YamlFiles.load() lays out a fresh copy
        }
        YamlConfiguration bundled = loadBundled(plugin, fileName);
        if (bundled == null) {
            return; // no bundled resource - nothing to compare against
        }

        YamlConfiguration user = new YamlConfiguration();
        try {
            user.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            logger.warning(fileName + " contains errors - automatic update skipped."
                    + " Fix the file and reload.");
            return;
        }

        int bundledVersion = bundled.getInt(VERSION_KEY, 0);
        int userVersion = user.getInt(VERSION_KEY, 0);
        // A missing config-version counts as 0 on either side. A file with a higher number than
        // the bundled one is left alone, never downgraded.
        if (userVersion > bundledVersion) {
            logger.warning(fileName + " has config-version " + userVersion
                    + ", newer than this plugin version supports (" + bundledVersion + ").");
            return;
        }
        if (userVersion == bundledVersion) {
            debug.log(fileName + " is up to date (config-version " + userVersion + ").");
            return;
        }

        // Keys are only merged in memory here; nothing reaches the disk until the backup has
        // succeeded.
        List<String> addedKeys = addMissingKeys(bundled, user);
        // write the new number explicitly even when no keys were missing
        user.set(VERSION_KEY, bundledVersion);

        try {
            // The backup comes before the save. If the copy throws, the save is skipped and the
            // file on disk stays as it was.
            Path backup = backup(file);
            user.save(file);
            logger.info("Updated " + fileName + " from version " + userVersion
                    + " to " + bundledVersion + " (backup: " + backup.getFileName() + ").");
            for (String key : addedKeys) {
                logger.info("  + added '" + key + "'");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not update " + fileName
                    + " - the file was not changed.", e);
        }
    }

    /**
     * Copies every default key absent from {@code user} (value or section) into
     * it, together with its comments and inline comments. Returns the added
     * value keys, without {@code config-version}.
     */
    private static List<String> addMissingKeys(YamlConfiguration bundled, YamlConfiguration user) {
        List<String> added = new ArrayList<>();
        // Deep keys list a section before its children. A missing section is therefore created
        // empty first, and the keys that follow fill it.
        for (String key : bundled.getKeys(true)) {
            // Example: the user has a: 5 and the bundled file has a.b. Setting a.b would replace
            // the value 5 with a section, so the key is skipped.
            if (user.contains(key) || hasValueOnPath(user, key)) {
                continue; // present - a deeper default must not overwrite user data
            }
            if (bundled.isConfigurationSection(key)) {
                // keep an empty section
                user.createSection(key);
            } else {
                user.set(key, bundled.get(key));
                if (!key.equals(VERSION_KEY)) {
                    added.add(key);
                }
            }
            // Comments are copied for added sections as well as for added values.
            user.setComments(key, bundled.getComments(key));
            user.setInlineComments(key, bundled.getInlineComments(key));
        }
        return added;
    }

    /** True when an ancestor of {@code key} holds a value in {@code user}, which a nested set would overwrite. */
    private static boolean hasValueOnPath(ConfigurationSection user, String key) {
        // Checks every dotted prefix in turn: for a.b.c it checks a, then a.b.
        for (int dot = key.indexOf('.'); dot != -1; dot = key.indexOf('.', dot + 1)) {
            String parent = key.substring(0, dot);
            if (user.contains(parent) && !user.isConfigurationSection(parent)) {
                return true; // the user's value is left alone
            }
        }
        return false;
    }

    private static Path backup(File file) throws IOException {
        String suffix = ".bak-" + LocalDateTime.now().format(BACKUP_DATE);
        Path target = file.toPath().resolveSibling(file.getName() + suffix);
        // Without copy options, Files.copy throws if the target already exists. A second update
        // within the same second therefore fails and saves nothing.
        return Files.copy(file.toPath(), target);
    }

    /** The bundled default, or null when the JAR does not ship the file. */
    private static YamlConfiguration loadBundled(JavaPlugin plugin, String fileName) {
        try (InputStream in = plugin.getResource(fileName)) {
            if (in == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not read built-in " + fileName, e);
            return null;
        }
    }
}
