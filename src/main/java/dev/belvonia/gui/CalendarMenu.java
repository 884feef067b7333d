package dev.belvonia.gui;

import dev.belvonia.BelvoNia;
import dev.belvonia.config.CalendarMenuSettings;
import dev.belvonia.item.ItemSettings;
import dev.belvonia.message.DurationFormatter;
import dev.belvonia.message.Messages;
import dev.belvonia.reward.DayRewards;
import dev.belvonia.reward.Reward;
import dev.belvonia.sound.SoundType;
import dev.belvonia.storage.PlayerRecord;
import dev.belvonia.streak.DayState;
import dev.belvonia.streak.StreakCalculator;
import dev.belvonia.streak.StreakState;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * The paginated daily-reward menu. Uses {@link PaginatedMenu} for layout and
 * paging; this class only knows what the day buttons look like and paints a
 * small countdown until the next reset onto the info item.
 *
 * The menu updates itself from the player's own record: it rebuilds when the
 * day changes (a reset passed) and the countdown ticks while it's open.
 */
public final class CalendarMenu extends PaginatedMenu {

    private static final String TITLE_KEY = "calendar.title";
    private static final long TICKS_PER_SECOND = 20L;

    private final BelvoNia plugin;
    private final UUID viewer;
    private final int cycleLength;
    private LocalDate shownDate;
    private BukkitTask refreshTask;

    private CalendarMenu(BelvoNia plugin, Player player, PlayerRecord record, int page) {
        final var days = plugin.rewardsConfig().cycleLength();
        final var entries = build(plugin, player, record);
        // Only locals are computed before super(...), because fields can't be set until the
        // superclass exists. cycleLength is stored afterwards from the same value used for the row
        // count.
        super(plugin, TITLE_KEY, entries, page, rowsFor(plugin, days));
        this.plugin = plugin;
        this.viewer = player.getUniqueId();
        this.cycleLength = days;
        // This is the day the entries were built for. tick() compares it with today to notice a
        // reset.
        this.shownDate = plugin.rewardClock().today();
        updateInfo(record);
    }

    /**
     * Opens the menu for a player. Waits for the player's data if it hasn't
     * loaded yet - the menu is opened afterwards.
     */
    public static void open(BelvoNia plugin, Player player) {
        // The callback may run later. It uses the player it is handed and reads the record at that
        // point.
        final var openedNow = plugin.playerData().whenLoaded(player, loaded -> {
            final var record = plugin.playerData().get(loaded.getUniqueId());
            final var cycleDay = plugin.streakCalculator().nextDay(record.state(),
                    plugin.rewardClock().today());

            // Open the page that shows the next day to claim.
            final var pageSize = pageSize(rowsFor(plugin, plugin.rewardsConfig().cycleLength()));
            // Days are 1-based and pages 0-based. With a page size of 45, day 45 is on page 0 and
            // day 46 on page 1.
            openAt(plugin, loaded, (cycleDay - 1) / pageSize);
        });

        if (!openedNow) {
            plugin.messages().send(player, "data-loading");
        }
    }

    /** Builds and opens the calendar on a specific page. */
    private static void openAt(BelvoNia plugin, Player player, int page) {
        final var record = plugin.playerData().get(player.getUniqueId());
        // The data is gone, for example after the player left, so no menu opens and nothing is
        // sent.
        if (record == null) {
            return; // No data for the player.
        }

        new CalendarMenu(plugin, player, record, page).open(player);
    }

    /**
     * Refreshes a calendar the player currently has open.
     */
    public static void refreshIfOpen(Player player) {
        if (player.getOpenInventory().getTopInventory().getHolder(false) instanceof CalendarMenu menu) {
            menu.refresh();
        }
    }

    /**
     * Every page change builds a fresh menu, so its entries and info match the current record. The
     * old menu's timer stops when its inventory closes.
     */
    @Override
    protected void openPage(Player player, int targetPage) {
        // Builds a new menu for the target page.
        openAt(plugin, player, targetPage);
    }

    @Override
    public void open(Player player) {
        super.open(player);
        // Each opened menu gets its own timer. The first tick comes one second after opening.
        refreshTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick,
                TICKS_PER_SECOND, TICKS_PER_SECOND);
    }

    @Override
    protected void onClose(Player player) {
        stopRefreshing();
    }

    private void stopRefreshing() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /** Runs every second while the menu is open. */
    private void tick() {
        final var player = plugin.getServer().getPlayer(viewer);
        if (player == null || player.getOpenInventory().getTopInventory().getHolder(false) != this) {
            stopRefreshing(); // Opened on top by another menu, or gone.
            return;
        }

        // Comparing dates rather than times rebuilds once per reset, not every second.
        if (!plugin.rewardClock().today().equals(shownDate)) {
            // Midnight passed: the days changed state. Rebuild, refresh()
            // updates the time to the next reset along with everything else.
            plugin.debug("Midnight passed while " + player.getName() + " had the calendar open - rebuilding.");
            refresh();
            return;
        }

        // Same day - only the countdown moved, refresh the item in place.
        final var record = plugin.playerData().get(viewer);
        if (record != null) {
            updateInfo(record);
        }
    }

    private void refresh() {
        final var player = plugin.getServer().getPlayer(viewer);
        final var record = plugin.playerData().get(viewer);
        if (player == null || record == null) {
            return; // Left in the meantime.
        }

        // The inventory size is fixed when the menu is built, so a new row count needs a new menu.
        // The old one closes and its timer stops.
        if (plugin.rewardsConfig().cycleLength() != cycleLength) {
            // The cycle was resized, which changes the row count - rebuild the
            // menu from scratch.
            openAt(plugin, player, page());
            return;
        }

        // This keeps the same inventory and page. shownDate only moves once the rebuild has
        // happened.
        replaceEntries(build(plugin, player, record));
        shownDate = plugin.rewardClock().today();
        updateInfo(record);
    }

    private void updateInfo(PlayerRecord record) {
        final var calendarConfig = plugin.pluginConfig().calendarMenu();
        // A negative slot is the switch that turns the info item off.
        if (calendarConfig.infoSlot() < 0) {
            return; // The info item is disabled.
        }

        final var messages = plugin.messages();
        final var streaks = plugin.streakCalculator();
        final var today = plugin.rewardClock().today();
        final var state = record.state();

        final var next = streaks.isAvailable(state, today)
                ? messages.get("calendar.next-now")
                : messages.get("calendar.next-in", timePlaceholder(plugin));

        final var placeholders = TagResolver.resolver(
                Placeholder.unparsed("streak", String.valueOf(streaks.currentStreak(state, today))),
                Placeholder.unparsed("total", String.valueOf(state.totalClaims())),
                Placeholder.unparsed("day", String.valueOf(streaks.nextDay(state, today))),
                Placeholder.unparsed("days", String.valueOf(streaks.cycleLength())),
                Placeholder.component("next", next));

        setNavigationItem(calendarConfig.infoSlot(), buildItem(messages, calendarConfig.info(),
                "calendar.info", placeholders, List.of()));
    }

    /**
     * Rows needed for a cycle: enough for the days plus one for the navigation
     * row, clamped between 2 and what the config allows.
     */
    private static int rowsFor(BelvoNia plugin, int cycleLength) {
        final var maxRows = plugin.pluginConfig().paginatedMenu().rows();
        // A 28-day cycle needs 4 rows plus navigation, so 5. A 7-day cycle gives 2. If maxRows is
        // below 2, Math.clamp throws.
        final var fullRows = Math.ceilDiv(cycleLength, 9);
        return Math.clamp(fullRows + 1, 2, maxRows);
    }

    /** One button per configured day. Builds the whole (maybe paginated) list. */
    private static List<MenuButton> build(BelvoNia plugin, Player player, PlayerRecord record) {
        final var streaks = plugin.streakCalculator();
        final var today = plugin.rewardClock().today();
        // The time is taken once per build. Day items keep this value until the next rebuild; only
        // the info item ticks.
        final var time = timePlaceholder(plugin);
        final var entries = new ArrayList<MenuButton>();

        // Buttons follow the configured order. The number shown is day.day(), not the list index.
        for (final var day : plugin.rewardsConfig().days()) {
            final var state = streaks.dayState(record.state(), today, day.day());
            final var item = dayItem(plugin, player, day, state, time);

            if (state == DayState.AVAILABLE) {
                entries.add(new MenuButton(item, clicker -> {
                    plugin.sounds().play(clicker, SoundType.CLICK);
                    plugin.claims().claim(clicker);
                }));
            } else {
                // An empty click set means MenuListener drops these clicks before the click delay,
                // so clicking a locked day never blocks a following claim.
                entries.add(new MenuButton(item, clicker -> {}, Set.of())); // purely informational
            }
        }

        return entries;
    }

    private static ItemStack dayItem(BelvoNia plugin, Player player, DayRewards day,
                                     DayState state, TagResolver time) {
        final var calendar = plugin.pluginConfig().calendarMenu();
        final var base = switch (state) {
            case CLAIMED -> calendar.claimed();
            // Claimed days always use the shared claimed look. A day's own icon only replaces the
            // available and locked looks.
            case AVAILABLE -> day.icon() != null ? day.icon() : calendar.available();
            case LOCKED -> day.icon() != null ? day.icon() : calendar.locked();
        };

        final var placeholders = TagResolver.resolver(
                Placeholder.unparsed("day", String.valueOf(day.day())),
                Placeholder.unparsed("days", String.valueOf(plugin.rewardsConfig().cycleLength())),
                time);

        // A LOCKED day gives "calendar.day.locked". Locale.ROOT keeps the lowercasing independent
        // of the server locale.
        final var key = "calendar.day." + state.name().toLowerCase(Locale.ROOT);
        final var rewards = rewardLines(plugin, player, day);

        final var stack = buildItem(plugin.messages(), base, key, placeholders, rewards);
        if (calendar.amountIsDay()) {
            // Day 70 with a max stack of 64 shows 64. The amount never goes below 1.
            stack.setAmount(Math.clamp(day.day(), 1, stack.getMaxStackSize()));
        }
        return stack;
    }

    /**
     * Shared item builder: a {@link ItemSettings} plus the day's state texts.
     * The {@code <rewards>} token in an item's lore is replaced by the day's
     * rewards - the lore in messages.yml is only a fallback.
     */
    private static ItemStack buildItem(Messages messages, ItemSettings item, String key,
                                       TagResolver placeholders, List<Component> rewards) {
        final var name = item.name() != null
                ? messages.parse(item.name(), placeholders)
                : messages.get(key + ".name", placeholders);

        // An item's own lore replaces the messages lore completely; the two are never merged.
        final var source = item.lore() != null ? item.lore() : messages.rawLines(key + ".lore");
        final var lore = new ArrayList<Component>();
        for (final var line : source) {
            // The token must fill the whole line, with surrounding whitespace allowed. Inside a
            // longer line it is parsed as ordinary text. Reward lines are inserted without being
            // parsed again.
            if (line.strip().equals("<rewards>")) {
                lore.addAll(rewards);
            } else {
                lore.add(messages.parse(line, placeholders));
            }
        }

        return item.builder().name(name).lore(lore).build();
    }

    /**
     * The rewards a day grants, meant to be placed on the day's item. Always
     * the permission-free rewards first, then the bonuses - each line worded by
     * whether the player qualifies.
     */
    private static List<Component> rewardLines(BelvoNia plugin, Player player, DayRewards day) {
        final var messages = plugin.messages();
        final var lines = new ArrayList<Component>();

        for (final var reward : day.rewards()) {
            addLine(lines, messages, "calendar.reward-line", describe(messages, reward));
        }

        for (final var bonus : day.bonuses()) {
            final var unlocked = player.hasPermission(bonus.permission());
            final var key = unlocked ? "calendar.bonus-line" : "calendar.bonus-line-locked";

            // An empty text hides the whole group. For example, a blank locked line hides bonuses
            // the player lacks.
            if (messages.raw(key).isEmpty()) {
                continue;
            }

            for (final var reward : bonus.rewards()) {
                addLine(lines, messages, key, describe(messages, reward));
            }
        }

        // Every reward may be hidden (messages, sounds) - show the optional
        // no-rewards text instead.
        if (lines.isEmpty() && !messages.raw("calendar.no-rewards").isEmpty()) {
            lines.add(messages.get("calendar.no-rewards"));
        }

        return lines;
    }

    private static void addLine(List<Component> lines, Messages messages, String key, Component reward) {
        // Rewards described as null add no line. That is why the list can end up empty.
        if (reward != null) {
            lines.add(messages.get(key, Placeholder.component("reward", reward)));
        }
    }

    /**
     * A short, human-readable description of a reward, or null for rewards not
     * worth showing - messages, sounds and commands with no {@code display}.
     */
    private static Component describe(Messages messages, Reward reward) {
        // There is no default branch, so a new Reward type has to be handled here or this switch
        // no longer compiles.
        return switch (reward) {
            case Reward.ItemReward item -> item.display() != null
                    ? messages.parse(item.display())
                    : messages.get("calendar.item",
                            Placeholder.unparsed("amount", String.valueOf(item.item().amount())),
                            Placeholder.component("item", item.item().build(messages, null).effectiveName()));
            case Reward.CommandReward command -> command.display() != null
                    ? messages.parse(command.display())
                    : null;
            case Reward.MessageReward ignored -> null;
            case Reward.SoundReward ignored -> null;
        };
    }

    /** The time until the next reset, as a component ready to drop into any text. */
    private static TagResolver timePlaceholder(BelvoNia plugin) {
        // This is evaluated on each call, so every caller gets the countdown as of now.
        return Placeholder.component("time",
                DurationFormatter.format(plugin.rewardClock().timeUntilNextReset(), plugin.messages()));
    }
}
