/*
 * Reads config.yml once into nested immutable records. The two menu sections are parsed by their
 * own fromConfig methods, while the daily and storage blocks and the top-level values are read
 * here. Checked values that are invalid are logged and replaced by a default, or clamped into
 * range, instead of being rejected. Missing sections are created empty by section(), so each
 * lookup inside them falls back to its default.
 */
package dev.belvonia.config;

import dev.belvonia.reward.FullInventoryMode;
import dev.belvonia.storage.DatabaseType;
import dev.belvonia.storage.StorageSettings;
import dev.belvonia.streak.MissedDayMode;
import dev.belvonia.streak.RewardClock;

import java.time.Duration;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The typed, read-once representation of {@code config.yml}.
 */
public record PluginConfig(
        boolean debug,
        int debugDayOffset,
        List<String> commandAliases,
        Duration guiClickDelay,
        PaginatedMenuSettings paginatedMenu,
        CalendarMenuSettings calendarMenu,
        DailySettings daily,
        JoinReminderSettings joinReminder,
        StorageSettings storage
) {

    /** Allowed table prefixes; anything else falls back to the default. */
    private static final Pattern TABLE_PREFIX = Pattern.compile("[A-Za-z0-9_]{0,32}");
    private static final String DEFAULT_TABLE_PREFIX = "belvonia_";
    /** One file name in the data folder - never a path. */
    private static final Pattern SQLITE_FILE = Pattern.compile("[A-Za-z0-9._-]{1,64}");
    private static final String DEFAULT_SQLITE_FILE = "data.db";
    static final int MAX_SERVER_NAME_LENGTH = 64;
    private static final String DEFAULT_SERVER_NAME = "server";

    /** Reads {@code config.yml}, logging invalid values. */
    public static PluginConfig fromYaml(YamlConfiguration yaml, Logger logger) {
        PaginatedMenuSettings paginatedMenu =
                PaginatedMenuSettings.fromConfig(section(yaml, "paginated-menu"), logger);
        CalendarMenuSettings calendarMenu =
                CalendarMenuSettings.fromConfig(section(yaml, "calendar-menu"), logger);
        // Runs after both menus are built because it compares their final, already validated
        // slots. It only warns and changes neither setting.
        warnIfSlotTaken(calendarMenu, paginatedMenu, logger);
        // A negative click delay becomes zero, and the join reminder delay is clamped to 0-300
        // seconds, so a configured 600 turns into 300.
        return new PluginConfig(
                yaml.getBoolean("debug", false),
                yaml.getInt("debug-day-offset", 0),
                List.copyOf(yaml.getStringList("command.aliases")),
                Duration.ofMillis(Math.max(0, yaml.getLong("gui.click-delay-ms", 250))),
                paginatedMenu,
                calendarMenu,
                readDaily(section(yaml, "daily"), logger),
                new JoinReminderSettings(
                        yaml.getBoolean("join-reminder.enabled", true),
                        Duration.ofSeconds(Math.clamp(
                                yaml.getLong("join-reminder.delay", 3), 0, 300))),
                readStorage(section(yaml, "storage"), logger)
        );
    }

    private static void warnIfSlotTaken(
            CalendarMenuSettings calendar, PaginatedMenuSettings navigation, Logger logger) {
        int slot = calendar.infoSlot();
        // The first match wins, in the order previous, next, close. With the default slots 0, 8
        // and 4, an info slot of 4 reports close. A disabled info button (-1) never matches,
        // because navigation slots are always 0 to 8.
        String taken = slot == navigation.previous().slot() ? "previous"
                : slot == navigation.next().slot() ? "next"
                : slot == navigation.close().slot() ? "close" : null;
        if (taken != null) {
            logger.warning("calendar-menu.info.slot: slot " + slot + " is used by paginated-menu."
                    + taken + " - the info button will cover it. Choose another slot (0-8).");
        }
    }

    private static DailySettings readDaily(ConfigurationSection section, Logger logger) {
        ZoneId serverZone = ZoneId.systemDefault();
        ZoneId zone;
        try {
            // parseZone gets the raw text and the server zone. Any IllegalArgumentException it
            // throws is logged with its message, and the server zone is used instead.
            zone = RewardClock.parseZone(section.getString("timezone", ""), serverZone);
        } catch (IllegalArgumentException e) {
            logger.warning("daily.timezone: " + e.getMessage()
                    + " - using the server time zone (" + serverZone + ").");
            zone = serverZone;
        }
        return new DailySettings(
                zone,
                readEnum(section, "missed-day", MissedDayMode.class, MissedDayMode.RESET, logger),
                readEnum(section, "full-inventory", FullInventoryMode.class,
                        FullInventoryMode.DROP, logger)
        );
    }

    private static StorageSettings readStorage(ConfigurationSection section, Logger logger) {
        String prefix = section.getString("table-prefix", DEFAULT_TABLE_PREFIX);
        // The pattern allows zero to 32 letters, digits and underscores, so an empty prefix is
        // accepted while 'my-prefix' falls back because of the hyphen.
        if (!TABLE_PREFIX.matcher(prefix).matches()) {
            logger.warning("storage.table-prefix: '" + prefix
                    + "' may contain only letters, digits and _ (max 32 characters)"
                    + " - using '" + DEFAULT_TABLE_PREFIX + "'.");
            prefix = DEFAULT_TABLE_PREFIX;
        }
        String sqliteFile = sqliteFile(section.getString("sqlite.file", DEFAULT_SQLITE_FILE), logger);
        Map<String, String> properties = new LinkedHashMap<>();
        ConfigurationSection propertiesSection = section.getConfigurationSection("mysql.properties");
        if (propertiesSection != null) {
            // Only direct children of mysql.properties are read, and each value is turned into
            // text, so a YAML number 5 is stored as "5".
            for (String key : propertiesSection.getKeys(false)) {
                properties.put(key, String.valueOf(propertiesSection.get(key)));
            }
        }
        // Only pool-size is bounded here (0 becomes 1, 80 becomes 50). Host, port, database and
        // credentials are passed on as read.
        StorageSettings.MysqlSettings mysql = new StorageSettings.MysqlSettings(
                section.getString("mysql.host", "localhost"),
                section.getInt("mysql.port", 3306),
                section.getString("mysql.database", "minecraft"),
                section.getString("mysql.username", "root"),
                section.getString("mysql.password", ""),
                Math.clamp(section.getInt("mysql.pool-size", 10), 1, 50),
                Map.copyOf(properties)
        );
        // A negative history-days becomes 0, and connection-timeout is clamped to 1-60 seconds, so
        // 0 becomes 1.
        return new StorageSettings(
                readEnum(section, "type", DatabaseType.class, DatabaseType.SQLITE, logger),
                prefix,
                serverName(section.getString("server-name", DEFAULT_SERVER_NAME), logger),
                Math.max(0, section.getInt("history-days", 90)),
                Duration.ofSeconds(Math.clamp(section.getLong("connection-timeout", 5), 1, 60)),
                sqliteFile,
                mysql
        );
    }

    /** A plain file name in the data folder - never a path fragment or a parent reference. */
    static String sqliteFile(String value, Logger logger) {
        // A null value is treated as empty text, which fails the pattern's one-character minimum
        // and so yields the default.
        String file = value == null ? "" : value.trim();
        // The pattern allows dots, so '..' is rejected separately. 'db/data.db' fails on the slash
        // and 'a..db' on the double dot, while 'stats.db' passes.
        if (SQLITE_FILE.matcher(file).matches() && !file.contains("..")) {
            return file;
        }
        logger.warning("storage.sqlite.file: '" + file
                + "' must be a plain file name (letters, digits, . _ -)"
                + " - using '" + DEFAULT_SQLITE_FILE + "'.");
        return DEFAULT_SQLITE_FILE;
    }

    /** Trimmed, non-empty and at most {@link #MAX_SERVER_NAME_LENGTH} characters. */
    static String serverName(String value, Logger logger) {
        String name = value == null ? "" : value.trim();
        if (name.isEmpty()) {
            logger.warning("storage.server-name: empty - using '" + DEFAULT_SERVER_NAME + "'.");
            return DEFAULT_SERVER_NAME;
        }
        // Overlong names are cut rather than rejected: a 70-character name keeps its first 64
        // characters, and the warning shows the shortened result.
        if (name.length() > MAX_SERVER_NAME_LENGTH) {
            String shortened = name.substring(0, MAX_SERVER_NAME_LENGTH);
            logger.warning("storage.server-name: longer than " + MAX_SERVER_NAME_LENGTH
                    + " characters - using '" + shortened + "'.");
            return shortened;
        }
        return name;
    }

    /** Unknown enum names fall back with a warning. */
    private static <E extends Enum<E>> E readEnum(
            ConfigurationSection section, String key, Class<E> type, E defaultValue, Logger logger) {
        String value = section.getString(key, defaultValue.name());
        try {
            // The text is trimmed, upper-cased with the root locale and has hyphens turned into
            // underscores, so ' sqlite ' matches SQLITE whatever the server's default locale is.
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            // getCurrentPath gives the section's own path, such as daily, so the warning names the
            // full key, like daily.missed-day.
            String path = section.getCurrentPath() + "." + key;
            logger.warning(path + ": unknown value '" + value + "'"
                    + " - using '" + defaultValue.name().toLowerCase(Locale.ROOT) + "'.");
            return defaultValue;
        }
    }

    /**
     * The section, or a newly created empty one when the file lacks it.
     */
    private static ConfigurationSection section(YamlConfiguration yaml, String path) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        // createSection adds the empty section to the given configuration itself, so later reads
        // of that path find it.
        return section != null ? section : yaml.createSection(path);
    }
}
