/*
 * Tests RewardsConfig.fromYaml. Each bad day, reward or bonus is skipped with a warning naming its
 * path. When no valid day remains, the cycle becomes one empty day. The logger collects messages,
 * so a test compares the exact warnings in the order they were logged.
 */
package dev.belvonia.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.belvonia.item.ItemSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class RewardsConfigTest {

    static final DayRewards EMPTY_DAY_1 = new DayRewards(1, null, List.of(), List.of());
    final List<String> warnings = new ArrayList<>();
    final Logger logger = new Logger(null, null) {
        @Override
        public void log(LogRecord record) {
            warnings.add(record.getMessage());
        }
    };

    /**
     * Parses the given text directly; the bundled rewards.yml is not involved.
     */
    RewardsConfig read(String text) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        return RewardsConfig.fromYaml(yaml, logger);
    }

    @Test
    void badDaysRewardsAndBonusesAreSkippedWithAWarning() throws Exception {
        // Day 1 keeps b with its leading slash removed, f as BARRIER and h with two lines. a, c,
        // d, e and i are skipped. Bonus vip has no permission. Day 2 and day "03" load empty, x
        // and 0 are not day numbers, and 5 comes after the missing day 4.
        RewardsConfig rewards = read("""
                days:
                  1:
                    rewards:
                      a: {type: item, material: BREAD, amount: 0}
                      b: {type: command, command: "/say <player> came back"}
                      c: {type: message}
                      d: {type: potion}
                      e: 5
                      f: {type: item, material: NOT_A_THING}
                      h: {type: message, text: [one, two]}
                      i: {type: command, command: /}
                    bonuses:
                      vip: {rewards: {}}
                      mvp: {permission: rank.mvp, rewards: {m: {type: message, text: hi}}}
                  2: nope
                  "03": {}
                  x: {}
                  0: {}
                  5: {rewards: {}}
                """);
        // day takes an index from 0, so day(0) is day 1.
        assertEquals(List.of(new Reward.CommandReward("say <player> came back", null),
                new Reward.ItemReward(new ItemSettings(Material.BARRIER, 1, null, null, false, null, false, false), null),
                new Reward.MessageReward(List.of("one", "two"))), rewards.day(0).rewards());
        assertEquals(List.of(new DayRewards.PermissionBonus("mvp", "rank.mvp",
                List.of(new Reward.MessageReward(List.of("hi"))))), rewards.day(1).bonuses());
        // The "03" key is read as day 3, so days 1 to 3 load and days 2 and 3 have nothing.
        assertEquals(List.of(new DayRewards(2, null, List.of(), List.of()), new DayRewards(3, null, List.of(), List.of())),
                rewards.days().subList(1, 3));
        // Only three days loaded, yet indexes 3 and 9 still return a day, and the same one.
        assertEquals(rewards.day(3), rewards.day(9));
        // The bad day keys x and 0 are reported first, before any day's content. h and b load
        // without a warning.
        assertEquals(List.of(
                "days.x: the day must be a number from 1 - skipping.",
                "days.0: the day must be a number from 1 - skipping.",
                "days.1.rewards.a.amount: must be at least 1 - skipping.",
                "days.1.rewards.c.text: missing - skipping.",
                "days.1.rewards.d.type: unknown reward type 'potion' (use item, command, message or sound) - skipping.",
                "days.1.rewards.e: must be a section with 'type' - skipping.",
                "days.1.rewards.f.material: unknown item 'NOT_A_THING' - using BARRIER.",
                "days.1.rewards.i.command: missing - skipping.",
                "days.1.bonuses.vip.permission: missing - skipping this bonus.",
                "days.2: must be a section with 'rewards' - this day has no rewards.",
                "days.03.rewards: this day has no rewards.",
                "days.5: day 4 is missing - day 5 and all later days are ignored."), warnings);
    }

    @Test
    void withoutValidDaysTheCycleIsOneEmptyDay() throws Exception {
        // A file with no days section and a file whose only day key is invalid both end with the
        // single empty day 1.
        assertEquals(List.of(EMPTY_DAY_1), read("day: 1").days());
        assertEquals(List.of(EMPTY_DAY_1), read("days: {x: {}}").days());
        // The first read warns once. The second warns for the bad key and then for having no valid
        // days.
        assertEquals(List.of("rewards.yml: section 'days' is missing - using one empty day. Players will get no rewards.",
                "days.x: the day must be a number from 1 - skipping.",
                "rewards.yml: no valid days - using one empty day. Players will get no rewards."), warnings);
    }
}
