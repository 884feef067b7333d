/*
 * Tests the command front end of /belvonia. It checks that the help adds the admin part only for
 * operators and the console, that version matches the version in plugin.yml, and that admin
 * commands and claim refuse the wrong senders. Tab completion must offer online and stored names
 * to admins only, and the cycle days for setday. The debug midnight subcommand works only while
 * debug is enabled in config.yml and only for admins.
 */
package dev.belvonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class CommandTest {

    @TempDir
    Path folder;

    @Test
    void helpAddsTheAdminHelpForAdminsAndTheBareCommandShowsHelpOnTheConsole() {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve"), alex = test.join("Alex");
            // Steve is not an operator and Alex is; the bare command on the console must print the
            // same help as help, admin part included.
            test.run("op Alex", "cmd Steve belvonia help", "cmd Alex belvonia help", "cmd console belvonia");
            assertTrue(steve.messages().contains("/belvonia version - show the plugin version"));
            assertFalse(steve.messages().contains("Admin commands:"));
            assertTrue(alex.messages().contains("/belvonia setday <player> <day> - set the next day to claim"));
            assertTrue(test.printed("[to console] /belvonia claim - claim today's reward"));
            assertTrue(test.printed("[to console] Admin commands:"));
        }
    }

    @Test
    void versionShowsTheBuiltVersion() throws Exception {
        String pluginYml = new String(getClass().getResourceAsStream("/plugin.yml").readAllBytes(), StandardCharsets.UTF_8);
        // The version is read from plugin.yml on the test classpath and cut out by a regex, so the
        // test follows the version of each build.
        String version = pluginYml.replaceFirst("(?s).*\nversion: (\\d+\\.\\d+\\.\\d+)\n.*", "$1");
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            test.run("cmd Steve belvonia version");
            assertEquals(List.of("BelvoNia version " + version), steve.messages());
        }
    }

    @Test
    void adminCommandsRefuseOthersWithTheErrorSoundAndClaimIsForPlayersOnly() {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            // Steve lacks the admin permission and the console is no player; no "Reloading" line
            // proves the reload never started.
            test.run("cmd Steve belvonia reload", "cmd console belvonia claim");
            assertTrue(steve.messages().contains("You don't have permission to do that."));
            assertTrue(steve.sounds().contains("minecraft:entity.villager.no"));
            assertFalse(test.printed("Reloading BelvoNia"));
            assertTrue(test.printed("[to console] Only players can do that."));
        }
    }

    @Test
    void tabCompletesOnlineAndStoredNamesForAdminsOnlyAndTheCycleDays() {
        try (TestServer test = TestServer.start(folder)) {
            test.join("Bob");
            test.join("steve");
            // Bob and the lowercase steve exist only in storage, while Alex (an operator) and
            // Steve are online.
            test.run("quit Bob", "quit steve", "op Alex");
            test.join("Alex");
            test.join("Steve");
            // With an empty argument only online names are offered; the stored Bob appears once a
            // prefix matches him.
            assertEquals("[tab] Alex, Steve", tab(test, "Alex belvonia info "));
            assertEquals("[tab] Bob", tab(test, "Alex belvonia info b"));
            // The stored "steve" differs only in case from the online Steve: named once.
            assertEquals("[tab] Steve", tab(test, "Alex belvonia reset s"));
            assertEquals("[tab] 1, 2, 3, 4, 5, 6, 7", tab(test, "Alex belvonia setday Bob "));
            // Steve is no admin, so he gets no names and no days at all.
            assertEquals("[tab] (no suggestions)", tab(test, "Steve belvonia info b"));
            assertEquals("[tab] (no suggestions)", tab(test, "Steve belvonia setday Bob "));
        }
    }

    private static String tab(TestServer test, String line) {
        test.run("tab " + line);
        return test.server.output().stream().filter(out -> out.startsWith("[tab]")).toList().getLast();
    }

    @Test
    void debugMidnightNeedsDebugAndAdminAndOpensTheNextDayAfterTheSeconds() throws Exception {
        TestServer.bundled(folder, "config.yml", "debug: false", "debug: true");
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer alex = test.join("Alex"), steve = test.join("Steve");
            // Steve is refused as if the subcommand did not exist, while Alex's claim of day 1
            // fills today for the midnight test.
            test.run("op Alex", "cmd Steve belvonia debug midnight", "cmd Alex belvonia claim");
            assertTrue(steve.messages().contains("Incorrect argument for command"));
            TestServer.await(() -> alex.messages().contains("You claimed the reward of day 1/7! Streak: 1."));
            // The clock is moved to one second before the next reset, so the second claim the same
            // day is still refused.
            test.run("cmd Alex belvonia debug midnight 1", "cmd Alex belvonia claim");
            assertTrue(alex.messages().stream().anyMatch(line -> line.startsWith(
                    "[Debug] The reward clock is now 1s before the next reset (today: ")));
            assertTrue(alex.messages().getLast().startsWith("You already claimed today's reward."));
            test.run("wait 1.5", "cmd Alex belvonia claim");
            TestServer.await(() -> alex.messages().contains("You claimed the reward of day 2/7! Streak: 2."));

            Path config = test.dataFolder.resolve("config.yml");
            // The data folder's config is switched back to debug: false before the reload, after
            // which debug midnight is unknown even for the operator.
            Files.writeString(config, Files.readString(config).replace("debug: true", "debug: false"));
            test.run("cmd Alex belvonia reload");
            TestServer.await(() -> alex.messages().contains("BelvoNia reloaded."));
            test.run("cmd Alex belvonia debug midnight");
            assertEquals("Incorrect argument for command", alex.messages().getLast());
        }
    }
}
