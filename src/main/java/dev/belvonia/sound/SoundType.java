package dev.belvonia.sound;

import java.util.Locale;

/** The sound events the plugin can play. Names are the {@code config.yml} keys under {@code sounds.}. */
public enum SoundType {
  CLICK,
  SUCCESS,
  ERROR,
  PAGE;

  /** The lowercase {@code config.yml} key ({@code click}, {@code success}, ...). */
  public String configKey() {
    // Locale.ROOT keeps keys stable under locales like Turkish, where 'I' lowercases differently.
    return name().toLowerCase(Locale.ROOT);
  }
}
