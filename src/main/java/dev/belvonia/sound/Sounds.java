package dev.belvonia.sound;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.sound.Sound;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;

/**
 * The plugin's UI sounds, read from the {@code sounds:} section of {@code config.yml}.
 *
 * <p>Each sound is a sound id plus volume and pitch. A missing section, {@code enabled: false} or a
 * name that is not a valid sound key leaves that one event mute, with a warning at load time where
 * the entry is missing or invalid.
 */
public final class Sounds {

  /**
   * Holds only the sounds that loaded; a type with no entry plays nothing.
   */
  private final Map<SoundType, Sound> sounds = new EnumMap<>(SoundType.class);

  /** Loads the {@code sounds:} section, replacing everything from a previous call. */
  public void load(ConfigurationSection section, Logger logger) {
    // Cleared first so a reload that removes or breaks an entry mutes that sound instead of
    // keeping the old one.
    sounds.clear();
    Registry<org.bukkit.Sound> registry =
        RegistryAccess.registryAccess().getRegistry(RegistryKey.SOUND_EVENT);
    for (SoundType type : SoundType.values()) {
      String path = "sounds." + type.configKey();
      // A null section is treated as every entry missing: each one is warned about and muted, with
      // no exception.
      ConfigurationSection node = section == null ? null : section.getConfigurationSection(type.configKey());
      if (node == null) {
        logger.warning(path + " is missing in config.yml - this sound is disabled.");
        continue;
      }
      Sound sound = parse(node, path, registry, logger);
      if (sound != null) {
        sounds.put(type, sound);
      }
    }
  }

  /** Plays {@code type} for one {@code audience}; a disabled or unconfigured sound stays silent. */
  public void play(Audience audience, SoundType type) {
    Sound sound = sounds.get(type);
    if (sound != null) {
      audience.playSound(sound);
    }
  }

  /**
   * Parses one {@code sounds.*} block against the sound registry, or returns {@code null} when it
   * must stay silent.
   */
  public static Sound parse(ConfigurationSection node, String path, Logger logger) {
    // This overload looks up the registry on every call; load fetches it once for all types.
    return parse(
        node, path, RegistryAccess.registryAccess().getRegistry(RegistryKey.SOUND_EVENT), logger);
  }

  private static Sound parse(
      ConfigurationSection node,
      String path,
      Registry<org.bukkit.Sound> registry,
      Logger logger) {
    if (!node.getBoolean("enabled", true)) {
      return null;
    }
    String raw = node.getString("name", "");
    // Lowercased first because namespaced keys accept only lowercase characters, so
    // UI.BUTTON.CLICK still resolves. fromString throws on an empty name, so that one is invalid here.
    NamespacedKey key = raw.isEmpty() ? null : NamespacedKey.fromString(raw.toLowerCase(Locale.ROOT));
    if (key == null) {
      logger.warning(path + ".name: invalid sound name '" + raw + "' - this sound is disabled.");
      return null;
    }
    if (registry.get(key) == null) {
      // Not a vanilla sound: a resource pack may define it, so it is still played.
      logger.warning(
          path
              + ".name: '"
              + raw
              + "' is not a vanilla sound - it will only be heard if a resource pack adds it.");
    }
    // Negative volumes become 0; there is no upper bound.
    float volume = (float) Math.max(0, node.getDouble("volume", 1.0));
    // Clamped to the vanilla pitch range.
    float pitch = (float) Math.clamp(node.getDouble("pitch", 1.0), 0.5, 2.0);
    // Played on the MASTER source, so only the client's master volume slider scales it.
    return Sound.sound(key, Sound.Source.MASTER, volume, pitch);
  }
}
