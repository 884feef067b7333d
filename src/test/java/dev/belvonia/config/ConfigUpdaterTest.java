/*
 * Tests the cases where the config update must leave user content alone. One case is a plain value
 * where the bundled file has a section. The other is a file whose config-version is higher than
 * the plugin supports. backups() lists the backup files so a test can check none were made.
 */
package dev.belvonia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belvonia.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update rules beside FilesTest's update of an older config.yml: what an update must leave alone. */
class ConfigUpdaterTest {

    /**
     * The command section of the bundled config, which the tests replace or remove.
     */
    static final String ALIASES = "command:\n  # Other names for /belvonia.\n  aliases:\n    - daily\n";

    @TempDir
    Path folder;

    List<Path> backups() throws Exception {
        // Files.list is closed by the try, so the stream's directory handle is released.
        try (Stream<Path> files = Files.list(folder.resolve("plugins/BelvoNia"))) {
            return files.filter(file -> file.getFileName().toString().startsWith("config.yml.bak-")).toList();
        }
    }

    @Test
    void anUpdateKeepsAValueWhereTheBundledFileHasASection() throws Exception {
        // Without the version line the update runs. The command section becomes the scalar none,
        // where the bundled file has a section.
        TestServer.bundled(folder, "config.yml", "config-version: 1\n", "", ALIASES, "command: none\n");
        try (TestServer test = TestServer.start(folder)) {
            assertTrue(test.printed("Updated config.yml from version 0 to 1"));
            assertTrue(Files.readString(folder.resolve("plugins/BelvoNia/config.yml")).contains("\ncommand: none\n"));
            // No added 'command…' line means the updater put no keys under the user's scalar.
            assertFalse(test.printed("added 'command"));
        }
    }

    @Test
    void aNewerConfigIsLeftAlone() throws Exception {
        // Version 7 is above the supported 1. The aliases are removed, so there is a missing key
        // that an update would otherwise add.
        TestServer.bundled(folder, "config.yml", "config-version: 1", "config-version: 7", ALIASES, "");
        Path config = folder.resolve("plugins/BelvoNia/config.yml");
        String newer = Files.readString(config);
        try (TestServer test = TestServer.start(folder)) {
            assertTrue(test.printed("[WARNING] [BelvoNia] config.yml has config-version 7, newer than this plugin"
                    + " version supports (1)."));
            // The file text is unchanged and no backup was made.
            assertEquals(newer, Files.readString(config));
            assertEquals(List.of(), backups());
            // The missing key reads its bundled default.
            assertEquals(List.of("daily"), test.plugin.pluginConfig().commandAliases());
        }
    }
}
