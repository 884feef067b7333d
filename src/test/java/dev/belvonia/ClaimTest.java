/*
 * Tests claiming through /belvonia claim: item rewards split into stacks, command, message, sound
 * and bonus rewards, and a single stored claim per day. It also covers a full inventory, which
 * either drops the rest or refuses the claim. Further tests check the streak after the cycle ends
 * and after a missed day in both missed-day modes, and that two claims in one tick pay once.
 * stored writes a player's state straight into the repository before the player joins, so a claim
 * can start from a chosen day, streak and date.
 */
package dev.belvonia;

import static dev.belvonia.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belvonia.storage.PlayerRepository;
import dev.belvonia.streak.StreakState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class ClaimTest {

    @TempDir
    Path folder;

    /** The player's inventory as {@code MATERIAL xAMOUNT} lines. */
    static List<String> contents(TestServer test, StandInPlayer player) {
        return test.server.call(() -> Arrays.stream(player.getInventory().getContents())
                .filter(Objects::nonNull).map(ItemStack::toString).toList());
    }

    /** Stores the state of a player before they join: last claimed day and streak, some days ago. */
    static void stored(TestServer test, String name, int day, int streak, int daysAgo) throws Exception {
        // The UUID the server gives a player in offline mode is derived from "OfflinePlayer:" plus
        // the name, so the stored row matches the player who joins later.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        PlayerRepository repository = test.plugin.repository();
        StreakState state = repository.loadOrCreate(uuid, name).get().state();
        // The state just loaded is passed as the expected one, so the update must succeed; the
        // third field also gets the streak, and the total starts at 0.
        assertTrue(repository.updateState(uuid, state, new StreakState(day, streak, streak,
                test.plugin.rewardClock().today().minusDays(daysAgo), 0)).get());
    }

    static void claims(TestServer test, StandInPlayer player, String dayAndStreak) {
        test.run("cmd " + player.getName() + " belvonia claim");
        await(() -> player.messages().contains("You claimed the reward of day " + dayAndStreak + "."));
    }

    @Test
    void claimGivesStackedItemsCommandsMessagesSoundsAndBonusesAndIsStoredOnce() throws Exception {
        TestServer.bundled(folder, "rewards.yml", "BREAD\n        amount: 16\n", "BREAD\n        amount: 100\n"
                + "      shout: {type: command, command: \"say hi <player>\"}\n"
                + "      thanks: {type: message, text: \"Hi <player>, streak <streak>\"}\n"
                + "      chime: {type: sound, name: block.note_block.chime}\n"
                + "    bonuses: {vip: {permission: belvonia.bonus.vip, rewards: {gem: {type: item, material: DIAMOND, amount: 2}}}}\n");
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            test.run("perm Steve belvonia.bonus.vip");
            claims(test, steve, "1/7! Streak: 1");
            // 100 bread is split into a full stack of 64 and the remaining 36; the bonus adds 2
            // diamonds because Steve has the permission.
            assertEquals(List.of("BREAD x64", "BREAD x36", "DIAMOND x2"), contents(test, steve));
            assertTrue(test.printed("[broadcast] [CONSOLE] hi Steve"));
            assertEquals(List.of("minecraft:block.note_block.chime", "minecraft:entity.player.levelup"), steve.sounds());
            PlayerRepository repository = test.plugin.repository();
            assertEquals(new StreakState(1, 1, 1, test.plugin.rewardClock().today(), 1),
                    repository.find(steve.getUniqueId()).get().orElseThrow().state());
            assertEquals(1, repository.countClaims(steve.getUniqueId()).get());

            test.run("cmd Steve belvonia claim");
            // Message 0 is the message reward and 1 the claim text, so the refusal is the third;
            // the sounds likewise run chime, level-up, error.
            assertEquals("Hi Steve, streak 1", steve.messages().get(0));
            assertTrue(steve.messages().get(2).matches(
                    "You already claimed today's reward\\. The next one opens in (\\d+h )?(\\d+m )?\\d+s\\."));
            assertEquals("minecraft:entity.villager.no", steve.sounds().get(2));
            assertEquals(3, contents(test, steve).size());
            assertEquals(1, repository.countClaims(steve.getUniqueId()).get());
        }
    }

    @Test
    void fullInventoryDropsTheRestInStacks() throws Exception {
        TestServer.bundled(folder, "rewards.yml", "BREAD\n        amount: 16", "BREAD\n        amount: 100");
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            test.run("give Steve STONE 2240", "give Steve BREAD 60");
            claims(test, steve, "1/7! Streak: 1");
            assertEquals("Your inventory was full - the rest was dropped at your feet.", steve.messages().get(0));
            // 35 slots hold 2240 stone (35 × 64) and the last holds 60 bread. Of the first
            // 64-stack, 4 fill that slot to 64 and 60 are dropped; the 36-stack finds no room and
            // is dropped whole.
            assertTrue(test.printed("[drop] BREAD x60 at ") && test.printed("[drop] BREAD x36 at "));
            assertEquals("BREAD x64", contents(test, steve).get(35));
        }
    }

    @Test
    void fullInventoryDeniedKeepsTheDay() throws Exception {
        TestServer.bundled(folder, "config.yml", "full-inventory: drop", "full-inventory: deny");
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            test.run("give Steve STONE 2240", "give Steve BREAD 60", "cmd Steve belvonia claim");
            // With deny, nothing is given and no claim is recorded, so the day stays open for the
            // next attempt.
            assertEquals(List.of("Your inventory is full - make room and claim again."), steve.messages());
            assertEquals("BREAD x60", contents(test, steve).get(35));
            assertEquals(0, test.plugin.repository().countClaims(steve.getUniqueId()).get());
            test.server.call(() -> {
                steve.getInventory().clear();
                return null;
            });
            claims(test, steve, "1/7! Streak: 1");
            assertEquals(List.of("BREAD x16"), contents(test, steve));
        }
    }

    @Test
    void streakWrapsAtTheEndOfTheCycleAndResetsAfterAMissedDay() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            // Wrap claimed day 7 of 7 yesterday, so the next claim wraps to day 1 while the streak
            // goes on to 8. Gap last claimed two days ago, so both day and streak reset.
            stored(test, "Wrap", 7, 7, 1);
            stored(test, "Gap", 3, 3, 2);
            claims(test, test.join("Wrap"), "1/7! Streak: 8");
            claims(test, test.join("Gap"), "1/7! Streak: 1");
        }
    }

    @Test
    void claimsSentInTheSameTickPayOnce() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            test.server.call(() -> {
                // Both commands are queued inside one server.call, so they run in the same tick;
                // only one message and 16 bread may follow.
                test.run("cmd Steve belvonia claim", "cmd Steve belvonia claim");
                return null;
            });
            await(() -> !steve.messages().isEmpty());
            test.run("wait 0.5");
            assertEquals(List.of("You claimed the reward of day 1/7! Streak: 1."), steve.messages());
            assertEquals(List.of("BREAD x16"), contents(test, steve));
        }
    }

    @Test
    void continueKeepsTheCycleDayAfterAMissedDay() throws Exception {
        TestServer.bundled(folder, "config.yml", "missed-day: reset", "missed-day: continue");
        try (TestServer test = TestServer.start(folder)) {
            stored(test, "Gap", 3, 3, 2);
            // In continue mode a missed day only resets the streak, so Gap goes on from day 3 to
            // day 4 with a streak of 1.
            claims(test, test.join("Gap"), "4/7! Streak: 1");
        }
    }
}
