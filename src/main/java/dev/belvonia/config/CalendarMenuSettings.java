/*
 * Builds the calendar menu's look from its config section, reading the claimed, available, locked
 * and info items through ItemSettings.fromConfig and checking the info button's slot. When
 * info.enabled is false, the slot stays -1. An out-of-range slot is logged and replaced by the
 * default.
 */
package dev.belvonia.config;

import dev.belvonia.item.ItemSettings;

import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The calendar menu appearance.
 *
 * @param infoSlot slot of the information button (-1 = off)
 */
public record CalendarMenuSettings(
        boolean amountIsDay,
        ItemSettings claimed,
        ItemSettings available,
        ItemSettings locked,
        int infoSlot,
        ItemSettings info
) {

    private static final int DEFAULT_INFO_SLOT = 2;

    public static CalendarMenuSettings fromConfig(ConfigurationSection section, Logger logger) {
        int infoSlot = -1;
        if (section.getBoolean("info.enabled", true)) {
            infoSlot = section.getInt("info.slot", DEFAULT_INFO_SLOT);
            // Only positions 0 to 8 are accepted, so a configured 9 logs a warning and becomes 2.
            if (infoSlot < 0 || infoSlot > 8) {
                logger.warning("calendar-menu.info.slot: slot must be between 0 and 8 - using "
                        + DEFAULT_INFO_SLOT + ".");
                infoSlot = DEFAULT_INFO_SLOT;
            }
        }
        // The info item settings are read even when the button is disabled; only infoSlot shows
        // whether it is used.
        return new CalendarMenuSettings(
                section.getBoolean("amount-is-day", true),
                ItemSettings.fromConfig(section, "claimed", logger),
                ItemSettings.fromConfig(section, "available", logger),
                ItemSettings.fromConfig(section, "locked", logger),
                infoSlot,
                ItemSettings.fromConfig(section, "info", logger)
        );
    }
}
