/*
 * Runs the admin commands against a started test server. Steve claims once and quits; info must
 * still find him by the lowercase name "steve" and show one claim in the history. reset puts him
 * back to day 1 with streak 0 while the total stays 1. setday 5 on the online Alex changes his
 * open calendar, and his next claim pays day 5. An unknown name and day 8 of a 7-day cycle are
 * both refused.
 */
package dev.belvonia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class AdminTest {

    @TempDir
    Path folder;

    @Test
    void infoResetAndSetdayWorkOnStoredAndOnlinePlayersAndAnswerBadInput() {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            test.run("cmd Steve belvonia claim");
            TestServer.await(() -> steve.messages().contains("You claimed the reward of day 1/7! Streak: 1."));
            // After quitting, Steve can only be found through storage, and the lowercase name
            // checks the case-insensitive lookup.
            test.run("quit Steve", "cmd console belvonia info steve");
            test.awaitPrinted("[to console] Claims in the history: 1");
            for (String line : new String[] {"Daily rewards of Steve:", "Next day: 2/7", "Streak: 1, total claims: 1"}) {
                assertTrue(test.printed("[to console] " + line), line);
            }
            // The last-claim time depends on the clock, so only its yyyy-MM-dd HH:mm shape is
            // checked.
            assertTrue(test.server.output().stream().anyMatch(
                    line -> line.matches("\\[to console] Last claim: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")));

            test.run("cmd console belvonia reset Steve");
            test.awaitPrinted("[to console] The rewards of Steve start again at day 1.");
            test.run("cmd console belvonia info Steve");
            test.awaitPrinted("[to console] Next day: 1/7");
            // reset keeps totalClaims, so the total is still 1 while the streak drops to 0.
            test.awaitPrinted("[to console] Streak: 0, total claims: 1");

            StandInPlayer alex = test.join("Alex");
            test.run("cmd Alex belvonia", "cmd console belvonia setday Alex 5");
            test.awaitPrinted("[to console] Day 5/7 is now the next reward of Alex.");
            test.run("show Alex", "cmd Alex belvonia claim");
            // The days before the chosen day 5 are shown as claimed, and each day item's amount
            // equals its day number.
            assertTrue(test.printed("  3: LIME_STAINED_GLASS_PANE x4 \"Day 4 (claimed)\""));
            assertTrue(test.printed("  4: CHEST x5 \"Day 5 - ready!\""));
            TestServer.await(() -> alex.messages().contains("You claimed the reward of day 5/7! Streak: 1."));

            test.run("cmd console belvonia info Nobody", "cmd console belvonia setday Alex 8");
            test.awaitPrinted("[to console] No player named Nobody has played here.");
            assertTrue(test.printed("[to console] There is no day 8: the cycle has only 7 days - choose a day from 1 to 7."));
        }
    }
}
