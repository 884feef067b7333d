/*
 * Tests PluginConfig.fromYaml on the bundled config.yml with edited values. Invalid values fall
 * back to defaults and out-of-range numbers are clamped. The custom logger collects each message
 * instead of printing it, so a test compares the exact warnings in the order they were logged.
 */
package dev.belvonia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belvonia.reward.FullInventoryMode;
import dev.belvonia.storage.DatabaseType;
import dev.belvonia.storage.StorageSettings;
import dev.belvonia.streak.MissedDayMode;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PluginConfigTest {

    final List<String> warnings = new ArrayList<>();
    /**
     * Records that reach log(LogRecord) are stored by message text only; level and parameters are
     * dropped.
     */
    final Logger logger = new Logger(null, null) {
        @Override
        public void log(LogRecord record) {
            warnings.add(record.getMessage());
        }
    };

    /** The bundled config.yml with each {@code from} replaced by its {@code to}. */
    PluginConfig read(String... fromTo) throws Exception {
        String text = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < fromTo.length; i += 2) {
            // Each from text must exist in the bundled file. A changed default then fails here
            // instead of silently testing the default.
            assertTrue(text.contains(fromTo[i]), fromTo[i]);
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        return PluginConfig.fromYaml(yaml, logger);
    }

    @Test
    void invalidValuesFallBackToTheDefaultsWithAWarning() throws Exception {
        // The info button moves from slot 2 to slot 4, which paginated-menu.close uses. A blank
        // server-name, a non-plain file name, an unknown database type and an unknown zone are
        // each rejected.
        PluginConfig config = read("table-prefix: belvonia_", "table-prefix: \"x; DROP TABLE\"",
                "file: data.db", "file: ..", "server-name: server", "server-name: \"  \"",
                "full-inventory: drop", "full-inventory: \" Deny \"",
                "type: sqlite", "type: mongo", "timezone: \"\"", "timezone: Mars/Olympus",
                "slot: 2\n    material: CLOCK", "slot: 4\n    material: CLOCK");
        StorageSettings storage = config.storage();
        assertEquals(List.of("belvonia_", "data.db", "server", DatabaseType.SQLITE),
                List.of(storage.tablePrefix(), storage.sqliteFile(), storage.serverName(), storage.type()));
        // " Deny " is accepted as DENY, since no warning for it appears below. missed-day stays at
        // the bundled RESET.
        assertEquals(new DailySettings(ZoneId.systemDefault(), MissedDayMode.RESET, FullInventoryMode.DENY),
                config.daily());
        // The warnings follow the order the sections are read, from calendar-menu through daily to
        // storage, not the order of the edits.
        assertEquals(List.of(
                "calendar-menu.info.slot: slot 4 is used by paginated-menu.close - the info button will cover it."
                        + " Choose another slot (0-8).",
                "daily.timezone: unknown time zone 'Mars/Olympus' - using the server time zone ("
                        + ZoneId.systemDefault() + ").",
                "storage.table-prefix: 'x; DROP TABLE' may contain only letters, digits and _ (max 32 characters)"
                        + " - using 'belvonia_'.",
                "storage.sqlite.file: '..' must be a plain file name (letters, digits, . _ -) - using 'data.db'.",
                "storage.type: unknown value 'mongo' - using 'sqlite'.",
                "storage.server-name: empty - using 'server'."), warnings);
    }

    @Test
    void numbersOutOfRangeAreClamped() throws Exception {
        // Worked clamps: a click delay of -5 becomes zero, a delay of 600 becomes 300,
        // history-days of -1 becomes 0, and a timeout of 0 becomes 1 second. Pool size 99 becomes
        // 50, 9 rows become 6, slot 12 becomes 0, and a 70-character name is cut to 64.
        PluginConfig config = read("click-delay-ms: 250", "click-delay-ms: -5", "delay: 3", "delay: 600",
                "history-days: 90", "history-days: -1", "connection-timeout: 5", "connection-timeout: 0",
                "pool-size: 10", "pool-size: 99", "rows: 6", "rows: 9", "properties: {}",
                "properties: {useSSL: false}", "slot: 0\n    material: ARROW", "slot: 12\n    material: ARROW",
                "server-name: server", "server-name: " + "n".repeat(70));
        StorageSettings storage = config.storage();
        assertEquals(List.of(Duration.ZERO, Duration.ofSeconds(300), 0, Duration.ofSeconds(1), 50, 6, 0),
                List.of(config.guiClickDelay(), config.joinReminder().delay(), storage.historyDays(),
                        storage.connectionTimeout(), storage.mysql().poolSize(), config.paginatedMenu().rows(),
                        config.paginatedMenu().previous().slot()));
        // The YAML boolean false comes back as the string "false" in the properties map.
        assertEquals(Map.of("useSSL", "false"), storage.mysql().properties());
        assertEquals("n".repeat(64), storage.serverName());
        // Only the slot and the server-name produce warnings; the other clamps are silent.
        assertEquals(List.of("paginated-menu.previous.slot: slot must be between 0 and 8 - using 0.",
                "storage.server-name: longer than 64 characters - using '" + "n".repeat(64) + "'."), warnings);
    }
}
