package dev.belvonia.message;

import dev.belvonia.config.YamlFiles;
import dev.belvonia.util.DebugLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads {@code lang/messages_<code>.yml} from the data folder, written from the jar on first run. */
public final class LanguageFiles {

    private static final String FALLBACK = "en";

    private LanguageFiles() {
    }

    /**
     * Loads the language through {@link YamlFiles#load}, so missing keys are added and backed by the
     * bundled file. A code with neither a bundled file nor one in the data folder falls back to en.
     */
    public static Language load(JavaPlugin plugin, String code, DebugLogger debug)
            throws IOException, InvalidConfigurationException {
        if (!code.equals(FALLBACK) && !exists(plugin, path(code))) {
            plugin.getLogger().warning("Language '" + code + "' not found (no " + path(code)
                    + ") - using '" + FALLBACK + "'.");
            code = FALLBACK;
        }
        return new Language(code, YamlFiles.load(plugin, path(code), debug));
    }

    private static String path(String code) {
        return "lang/messages_" + code + ".yml";
    }

    private static boolean exists(JavaPlugin plugin, String path) throws IOException {
        if (new File(plugin.getDataFolder(), path).isFile()) {
            return true;
        }
        try (InputStream bundled = plugin.getResource(path)) {
            return bundled != null;
        }
    }
}
