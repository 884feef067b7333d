/*
 * Tests how the plugin handles its files: updating an older config.yml, reloading the config,
 * rewards and language files, and deleting old claim history at start. Each test gets a fresh
 * temporary folder. It may write edited copies of the bundled files with TestServer.bundled, then
 * it drives the server with console actions and checks the printed lines and the files on disk.
 * The history test starts the server twice, with a direct JDBC insert in between.
 */
package dev.belvonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesTest {

    /**
     * A rewards.yml with one day holding one bread. Once applied, the cycle is one day long, which
     * shows in the log line or the setday completion.
     */
    private static final String ONE_DAY = "days:\n  1:\n    rewards:\n      bread:\n"
            + "        type: item\n        material: BREAD\n        amount: 1\n";

    @TempDir
    Path folder;

    @Test
    void aConfigWithoutVersionGetsTheMissingKeysWithTheirCommentsAndABackup() throws Exception {
        // The join-reminder section with its comment lines. It is cut from the bundled file, so
        // the update must put it back with the comments in place.
        String reminder = "# Reminds players on join when today's reward is open.\njoin-reminder:\n"
                + "  enabled: true\n  # Seconds after joining (0-300).\n  delay: 3\n";
        // Drops the version line, so the update reports version 0. Removes the reminder section,
        // and sets missed-day to continue, a user value the update must keep.
        TestServer.bundled(folder, "config.yml", "config-version: 1\n", "", reminder, "",
                "missed-day: reset", "missed-day: continue");
        Path config = folder.resolve("plugins/BelvoNia/config.yml");
        String old = Files.readString(config);
        // The folder is listed after start, so the backup made during enable is in the stream.
        try (TestServer test = TestServer.start(folder); Stream<Path> files = Files.list(test.dataFolder)) {
            String updated = Files.readString(config);
            assertTrue(updated.contains(reminder) && updated.contains("\nconfig-version: 1\n")
                    && updated.contains("missed-day: continue"), updated);
            // Matches config.yml.bak- followed by a date and time made of digits. Exactly one must
            // exist, and it must hold the file as it was before the update.
            List<Path> backups = files.filter(file -> file.getFileName().toString()
                    .matches("config\\.yml\\.bak-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d")).toList();
            assertEquals(1, backups.size());
            assertEquals(old, Files.readString(backups.getFirst()));
            assertTrue(test.printed("Updated config.yml from version 0 to 1 (backup: " + backups.getFirst().getFileName()));
            assertTrue(test.printed("  + added 'join-reminder.delay'"));
        }
    }

    @Test
    void reloadReadsTheFilesOffTheMainThreadAndAppliesThem() throws Exception {
        // The version line is altered in the written copy. Seeing the unaltered line after reload
        // proves the deleted file was written again from the bundled copy.
        TestServer.bundled(folder, "lang/messages_en.yml", "<gray>BelvoNia version", "<gray>Old version");
        try (TestServer test = TestServer.start(folder)) {
            Path language = test.dataFolder.resolve("lang/messages_en.yml");
            Files.writeString(test.dataFolder.resolve("rewards.yml"), ONE_DAY);
            Files.delete(language);
            test.server.call(() -> {
                test.server.dispatchCommand(test.server.getConsoleSender(), "belvonia reload");
                // The main thread is held here: only a read off it can write the missing file again.
                TestServer.await(() -> Files.exists(language));
                // The reload has read its files by now, but no completion was printed while the
                // main thread is held, so applying them waits for that thread.
                assertFalse(test.printed("BelvoNia reloaded."));
                return null;
            });
            // Once call returns, the main thread is free and the apply step can print its message.
            test.awaitPrinted("[to console] BelvoNia reloaded.");
            assertTrue(test.printed("[to console] Reloading BelvoNia..."));
            assertTrue(test.printed("reward cycle: 1 day, time zone"));
            test.run("cmd console belvonia version");
            assertTrue(test.printed("[to console] BelvoNia version "));
        }
    }

    @Test
    void reloadOnlyWarnsAboutStorageAndABrokenFileKeepsTheRunningSettings() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Path config = test.dataFolder.resolve("config.yml");
            // Only the storage section changes. The reload warns about it but keeps the database
            // opened at start.
            Files.writeString(config, Files.readString(config).replace("file: data.db", "file: other.db"));
            test.run("cmd console belvonia reload");
            test.awaitPrinted("[to console] BelvoNia reloaded.");
            assertTrue(test.printed("[WARNING] [BelvoNia] The 'storage' section has changed - restart the server to apply it."));
            test.join("Steve");
            test.run("cmd Steve belvonia claim");
            test.awaitPrinted("You claimed the reward of day 1/7");
            // No other.db means the claim still went to data.db.
            assertFalse(Files.exists(test.dataFolder.resolve("other.db")));

            // rewards.yml becomes one day long in the same reload as the broken language file. If
            // the reload applied anything, the completion below would offer a single day.
            Files.writeString(test.dataFolder.resolve("rewards.yml"), ONE_DAY);
            Files.writeString(test.dataFolder.resolve("lang/messages_en.yml"), "help: [unclosed\n");
            test.run("cmd console belvonia reload");
            test.awaitPrinted("[to console] Reload failed - the previous settings stay active. See the console.");
            assertTrue(test.printed("[SEVERE] [BelvoNia] Could not reload config.yml or rewards.yml."));
            test.run("tab console belvonia setday Steve ");
            // Seven day numbers mean the cycle from before the failed reload is still in use.
            assertTrue(test.printed("[tab] 1, 2, 3, 4, 5, 6, 7"));
        }
    }

    @Test
    void claimHistoryOlderThanTheHistoryDaysIsDeletedAtStart() throws Exception {
        UUID steve;
        try (TestServer test = TestServer.start(folder)) {
            steve = test.join("Steve").getUniqueId();
            test.run("cmd Steve belvonia claim");
            test.awaitPrinted("You claimed the reward of day 1/7");
        }
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/BelvoNia/data.db"))) {
            // The row is dated 91 days back, one day past the 90-day limit named in the start log
            // below. The real claim from the first run is recent and stays.
            db.createStatement().executeUpdate("INSERT INTO belvonia_claims (uuid, cycle_day, streak, claimed_at, server)"
                    + " VALUES ('" + steve + "', 1, 1, " + Instant.now().minus(Duration.ofDays(91)).toEpochMilli() + ", 's')");
        }
        try (TestServer test = TestServer.start(folder)) {
            test.awaitPrinted("[INFO] [BelvoNia] Deleted 1 claim history entry older than 90 days.");
            test.run("cmd console belvonia info Steve");
            test.awaitPrinted("[to console] Claims in the history: 1");
        }
    }
}
