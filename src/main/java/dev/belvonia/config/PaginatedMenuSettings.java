/*
 * Builds the paginated menu frame from its config section: the row count is clamped, the filler
 * comes from ItemSettings.fillerFromConfig, and the previous, next and close buttons each get a
 * checked slot plus their item settings.
 */
package dev.belvonia.config;

import dev.belvonia.item.ItemSettings;

import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The paginated menu frame.
 *
 * @param filler background fill for free slots
 * @param close  close button
 */
public record PaginatedMenuSettings(
        int rows,
        ItemSettings filler,
        PaginatedMenuSettings.NavigationButton previous,
        PaginatedMenuSettings.NavigationButton next,
        PaginatedMenuSettings.NavigationButton close
) {

    /** A navigation button with a fixed slot. */
    public record NavigationButton(int slot, ItemSettings item) {
    }

    public static PaginatedMenuSettings fromConfig(ConfigurationSection section, Logger logger) {
        // Row counts outside the range are clamped without a warning, so 1 becomes 2 and 9 becomes
        // 6.
        int rows = Math.clamp(section.getInt("rows", 6), 2, 6);
        return new PaginatedMenuSettings(
                rows,
                ItemSettings.fillerFromConfig(section, "filler", logger),
                readButton(section, "previous", 0, logger),
                readButton(section, "next", 8, logger),
                readButton(section, "close", 4, logger)
        );
    }

    private static NavigationButton readButton(
            ConfigurationSection section, String key, int defaultSlot, Logger logger) {
        // Each button has its own fallback slot (previous 0, close 4, next 8). A value outside 0
        // to 8, such as -3, is logged and replaced by that fallback.
        int slot = section.getInt(key + ".slot", defaultSlot);
        if (slot < 0 || slot > 8) {
            logger.warning("paginated-menu." + key + ".slot: slot must be between 0 and 8 - using "
                    + defaultSlot + ".");
            slot = defaultSlot;
        }
        return new NavigationButton(slot, ItemSettings.fromConfig(section, key, logger));
    }
}
