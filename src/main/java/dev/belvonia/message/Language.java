package dev.belvonia.message;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The texts of one language: the loaded language file, with the bundled file as its defaults.
 *
 * @param code the language code, e.g. {@code en}
 */
public record Language(String code, YamlConfiguration texts) {
}
