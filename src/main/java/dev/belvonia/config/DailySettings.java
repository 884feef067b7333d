package dev.belvonia.config;

import dev.belvonia.reward.FullInventoryMode;
import dev.belvonia.streak.MissedDayMode;

import java.time.ZoneId;

/**
 * Time-logic rules from the {@code daily:} block of {@code config.yml}.
 *
 * @param zone          day boundary time zone; an invalid {@code daily.timezone}
 *                      falls back to the server zone
 * @param missedDay     what to do with the streak when days pass with no login
 * @param fullInventory what to do with rewards that do not fit into the inventory
 */
public record DailySettings(ZoneId zone, MissedDayMode missedDay, FullInventoryMode fullInventory) {}
