/*
 * Checks enabling. On an empty folder the bundled files are written, SQLite opens, and the
 * settings are logged without warnings. A config.yml that fails to parse leaves the plugin
 * disabled.
 */
package dev.belvonia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path folder;

    @Test
    void enableWritesTheBundledFilesOpensSqliteAndLogsTheSettingsWithoutWarnings() {
        try (TestServer test = TestServer.start(folder)) {
            assertTrue(test.plugin.isEnabled());
            // data.db exists only once the SQLite connection has been opened.
            for (String file : new String[] {"config.yml", "rewards.yml", "lang/messages_en.yml", "data.db"}) {
                assertTrue(Files.isRegularFile(test.dataFolder.resolve(file)), file);
            }
            assertTrue(test.printed("Language: en, reward cycle: 7 days, time zone: "));
            assertTrue(test.printed("Connected to the SQLITE database."));
            assertFalse(test.printed("[WARNING]"));
        }
    }

    @Test
    void brokenConfigDisablesThePluginWithItsMessage() throws Exception {
        Files.createDirectories(folder.resolve("plugins/BelvoNia"));
        // An unclosed flow sequence makes the YAML parse fail before any setting is read.
        Files.writeString(folder.resolve("plugins/BelvoNia/config.yml"), "debug: [unclosed\n");
        try (TestServer test = TestServer.start(folder)) {
            assertFalse(test.plugin.isEnabled());
            assertTrue(test.printed("Could not load config.yml or rewards.yml - disabling the plugin."));
        }
    }
}
