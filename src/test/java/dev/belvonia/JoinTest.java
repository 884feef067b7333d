/*
 * Tests what happens around a player's session: data loaded at login, the delayed join reminder, a
 * claim given to a player who left before delivery, shutdown saving undelivered claims, and
 * per-player cooldowns. Steps that must happen with no tick between them are wrapped in
 * server.call. ClaimTest's claims and contents helpers perform a claim and read the inventory.
 */
package dev.belvonia;

import static dev.belvonia.ClaimTest.claims;
import static dev.belvonia.ClaimTest.contents;
import static dev.belvonia.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belvonia.cooldown.CooldownManager;

import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class JoinTest {

    private static final String DELIVERED = "You received the reward of day 1 that was waiting for you.";

    @TempDir
    Path folder;

    @Test
    void dataIsLoadedAtLoginAndTheReminderComesAfterItsDelayWhileTheRewardIsOpen() throws Exception {
        // Debug output is turned on for the login log line, and the reminder delay is shortened
        // from 3 seconds to 1.
        TestServer.bundled(folder, "config.yml", "debug: false", "debug: true", "delay: 3", "delay: 1");
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            assertTrue(test.printed("[BelvoNia] [Debug] Reward data of Steve was loaded while logging in."));
            // At 0.8 seconds the 1-second delay has not passed, so nothing has been sent yet.
            test.run("wait 0.8");
            assertEquals(List.of(), steve.messages());
            await(() -> steve.messages().equals(
                    List.of("Your daily reward (day 1/7) is ready! Type /daily to claim it.")));
            claims(test, steve, "1/7! Streak: 1");
            test.run("quit Steve");
            StandInPlayer again = test.join("Steve");
            // 1.5 seconds is past the delay, yet no reminder comes, because today's reward was
            // already claimed.
            test.run("wait 1.5");
            assertEquals(List.of(), again.messages());
        }
    }

    @Test
    void claimOfAPlayerWhoLeftIsGivenOnTheNextJoin() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            UUID uuid = test.join("Steve").getUniqueId();
            // Claim and quit run in one call, so the player is gone before the reward can be
            // given. The repository then stores day 1 as the pending day.
            test.server.call(() -> {
                test.run("cmd Steve belvonia claim", "quit Steve");
                return null;
            });
            // find returns a future; join blocks until the row is read.
            await(() -> Integer.valueOf(1).equals(test.plugin.repository().find(uuid).join().orElseThrow().pendingDay()));
            StandInPlayer steve = test.join("Steve");
            await(() -> steve.messages().contains(DELIVERED));
            assertEquals(List.of("BREAD x16"), contents(test, steve));
            // Delivery on join clears the pending day.
            assertNull(test.plugin.repository().find(uuid).get().orElseThrow().pendingDay());
        }
    }

    @Test
    void disableClosesMenusAwaitsTheDatabaseSavesUndeliveredClaimsAndClosesThePool() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            test.run("cmd Steve belvonia");
            // Claim and disable run in one call, so the claim is still undelivered when disabling
            // starts.
            test.server.call(() -> {
                test.run("cmd Steve belvonia claim");
                test.server.disablePlugin(test.plugin);
                return null;
            });
            assertFalse(steve.hasMenuOpen());
            assertTrue(test.printed("Saved the undelivered reward (day 1) of " + steve.getUniqueId() + "."));
            // Once disabled, the pool is closed, so a repository call fails with SQLException.
            assertThrows(SQLException.class, () -> test.plugin.repository().setPendingNow(steve.getUniqueId(), 2));
        }
    }

    @Test
    void cooldownsArePerPlayerAndNameBypassedWithThePermissionAndClearedOnQuit() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            StandInPlayer alex = test.join("Alex");
            CooldownManager cooldowns = test.plugin.cooldowns();
            test.server.call(() -> {
                cooldowns.start(steve, "gift", Duration.ofMinutes(1));
                cooldowns.start(alex, "other", Duration.ofMinutes(1));
                return null;
            });
            // A cooldown is found only for the same player and the same name: Steve has gift, Alex
            // has other.
            assertEquals(List.of(true, false, false, true), test.server.call(() -> List.of(
                    cooldowns.isOnCooldown(steve, "gift"), cooldowns.isOnCooldown(steve, "other"),
                    cooldowns.isOnCooldown(alex, "gift"), cooldowns.isOnCooldown(alex, "other"))));
            // Alex's bypass permission makes his running cooldown read as off. Steve's quit clears
            // his, so the new session starts with none.
            test.run("perm Alex belvonia.bypass.cooldown", "quit Steve");
            StandInPlayer back = test.join("Steve");
            assertEquals(List.of(false, false), test.server.call(() -> List.of(
                    cooldowns.isOnCooldown(back, "gift"), cooldowns.isOnCooldown(alex, "other"))));
        }
    }
}
