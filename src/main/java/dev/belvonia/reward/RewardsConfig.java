/*
 * Parses the rewards YAML into an immutable list of day rules, where day N sits at index N - 1,
 * and falls back to a single empty day when no usable days exist. fromYaml collects the numeric
 * day keys, sorts them, keeps only the consecutive run starting at day 1, and hands each one to
 * readDay. readDay reads the icon, the base rewards through readRewards and the permission bonuses
 * through readBonus. readReward turns one subsection into an item, command, message or sound
 * reward by its type; anything malformed is logged and skipped rather than failing the whole load.
 */
package dev.belvonia.reward;

import dev.belvonia.item.ItemSettings;
import dev.belvonia.sound.Sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import net.kyori.adventure.sound.Sound;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** The reward rules from {@code rewards.yml}. */
public record RewardsConfig(List<DayRewards> days) {

    /** The number of days of one calendar cycle. */
    public int cycleLength() {
        // When built by fromYaml this is at least 1, because both fallbacks produce one empty day.
        return days.size();
    }

    /** The rules for a calendar day; days outside the cycle are clamped to its first or last day. */
    public DayRewards day(int day) {
        // Example with 3 days: day 0 clamps to 1 (index 0), and day 5 clamps to 3 (index 2).
        return days.get(Math.clamp(day, 1, days.size()) - 1);
    }

    public static RewardsConfig fromYaml(YamlConfiguration yaml, Logger logger) {
        ConfigurationSection daysSection = yaml.getConfigurationSection("days");
        if (daysSection == null) {
            logger.severe("rewards.yml: section 'days' is missing - using one empty day. "
                    + "Players will get no rewards.");
            return emptyCycle();
        }

        // Numeric sorting: "10" comes after "9", not after "1".
        TreeMap<Integer, String> keysByDay = new TreeMap<>();
        for (String key : daysSection.getKeys(false)) {
            try {
                // Trimming accepts keys such as " 3"; text that is not a number throws and lands
                // in the warning below.
                int day = Integer.parseInt(key.trim());
                if (day < 1) {
                    // Rethrowing sends zero and negative days to the same skip-and-warn branch as
                    // non-numeric keys.
                    throw new NumberFormatException();
                }
                // Keys that parse to the same day, such as "1" and "01", collide here, and the key
                // seen later replaces the earlier one.
                keysByDay.put(day, key);
            } catch (NumberFormatException e) {
                logger.warning("days." + key + ": the day must be a number from 1 - skipping.");
            }
        }

        List<DayRewards> days = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : keysByDay.entrySet()) {
            int day = entry.getKey();
            // Example: keys 1, 2, 4, 5 keep days 1 and 2; at day 4 the expected day is 3, so 4 and
            // 5 are both dropped.
            if (day != days.size() + 1) {
                // Days must be consecutive; everything from the first gap on is ignored.
                logger.warning("days." + entry.getValue() + ": day " + (days.size() + 1)
                        + " is missing - day " + day + " and all later days are ignored.");
                break;
            }
            // The original key string is passed so the section lookup matches the YAML spelling,
            // for example "03".
            days.add(readDay(daysSection, entry.getValue(), day, logger));
        }

        if (days.isEmpty()) {
            logger.severe("rewards.yml: no valid days - using one empty day. "
                    + "Players will get no rewards.");
            return emptyCycle();
        }
        // The copy is unmodifiable, so callers cannot change the cycle after loading.
        return new RewardsConfig(List.copyOf(days));
    }

    private static RewardsConfig emptyCycle() {
        return new RewardsConfig(List.of(new DayRewards(1, null, List.of(), List.of())));
    }

    private static DayRewards readDay(ConfigurationSection daysSection, String key, int day, Logger logger) {
        String path = "days." + key;
        ConfigurationSection section = daysSection.getConfigurationSection(key);
        if (section == null) {
            logger.warning(path + ": must be a section with 'rewards' - this day has no rewards.");
            // A malformed day still keeps its slot, so later days are not shifted or cut off by
            // the gap check.
            return new DayRewards(day, null, List.of(), List.of());
        }

        // The icon stays null when the day has no 'icon' entry.
        ItemSettings icon = section.contains("icon") ? ItemSettings.fromConfig(section, "icon", logger) : null;
        // A missing 'rewards' section yields an empty list; the day is warned about but still
        // kept.
        List<Reward> rewards = readRewards(section.getConfigurationSection("rewards"), path + ".rewards", logger);
        if (rewards.isEmpty()) {
            logger.warning(path + ".rewards: this day has no rewards.");
        }

        List<DayRewards.PermissionBonus> bonuses = new ArrayList<>();
        ConfigurationSection bonusesSection = section.getConfigurationSection("bonuses");
        if (bonusesSection != null) {
            for (String id : bonusesSection.getKeys(false)) {
                DayRewards.PermissionBonus bonus = readBonus(bonusesSection, id, path + ".bonuses." + id, logger);
                if (bonus != null) {
                    bonuses.add(bonus);
                }
            }
        }
        return new DayRewards(day, icon, rewards, List.copyOf(bonuses));
    }

    private static DayRewards.PermissionBonus readBonus(ConfigurationSection bonuses, String id, String path, Logger logger) {
        ConfigurationSection section = bonuses.getConfigurationSection(id);
        if (section == null) {
            logger.warning(path + ": must be a section with 'permission' and 'rewards' - skipping.");
            return null;
        }
        // A missing permission defaults to "", so absent and blank values both skip the bonus.
        String permission = section.getString("permission", "").trim();
        if (permission.isEmpty()) {
            logger.warning(path + ".permission: missing - skipping this bonus.");
            return null;
        }
        // A bonus without a 'rewards' section is still kept, with an empty reward list.
        List<Reward> rewards = readRewards(section.getConfigurationSection("rewards"), path + ".rewards", logger);
        return new DayRewards.PermissionBonus(id, permission, rewards);
    }

    private static List<Reward> readRewards(ConfigurationSection section, String path, Logger logger) {
        if (section == null) {
            return List.of();
        }
        List<Reward> rewards = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Reward reward = readReward(section, key, path + "." + key, logger);
            if (reward != null) {
                rewards.add(reward);
            }
        }
        // Rewards keep the key order returned by getKeys, and the returned list is unmodifiable.
        return List.copyOf(rewards);
    }

    private static Reward readReward(ConfigurationSection parent, String key, String path, Logger logger) {
        ConfigurationSection section = parent.getConfigurationSection(key);
        if (section == null) {
            logger.warning(path + ": must be a section with 'type' - skipping.");
            return null;
        }
        // display is null when the entry does not set it.
        String display = section.getString("display");
        // The type is trimmed and matched case-insensitively; a missing type becomes "" and falls
        // to the default branch.
        return switch (section.getString("type", "").trim().toLowerCase(Locale.ROOT)) {
            case "item" -> {
                // The amount defaults to 1; the item itself is built by ItemSettings from this
                // same subsection, addressed through parent and key.
                if (section.getInt("amount", 1) < 1) {
                    logger.warning(path + ".amount: must be at least 1 - skipping.");
                    yield null;
                }
                yield new Reward.ItemReward(ItemSettings.fromConfig(parent, key, logger), display);
            }
            case "command" -> {
                String command = section.getString("command", "").trim();
                // Only one leading slash is removed, so "/eco give" becomes "eco give" and "//x"
                // becomes "/x".
                if (command.startsWith("/")) {
                    command = command.substring(1);
                }
                // This check runs after stripping, so a lone "/" also counts as missing.
                if (command.isEmpty()) {
                    logger.warning(path + ".command: missing - skipping.");
                    yield null;
                }
                yield new Reward.CommandReward(command, display);
            }
            case "message" -> {
                // 'text' may be a list or a single string; any other value, or an empty list, ends
                // up empty and is skipped.
                List<String> lines = section.isList("text")
                        ? section.getStringList("text")
                        : section.isString("text") ? List.of(section.getString("text", "")) : List.of();
                if (lines.isEmpty()) {
                    logger.warning(path + ".text: missing - skipping.");
                    yield null;
                }
                yield new Reward.MessageReward(List.copyOf(lines));
            }
            case "sound" -> {
                Sound sound = Sounds.parse(section, path, logger);
                // A null result from Sounds.parse means the sound entry is dropped.
                yield sound == null ? null : new Reward.SoundReward(sound);
            }
            default -> {
                // The warning quotes the raw type as written, not the trimmed lower-case form used
                // for matching.
                logger.warning(path + ".type: unknown reward type '"
                        + section.getString("type", "") + "' (use item, command, message or sound) - skipping.");
                yield null;
            }
        };
    }
}
