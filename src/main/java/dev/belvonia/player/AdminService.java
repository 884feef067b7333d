/*
 * Implements the admin info, reset and setday actions for any player who has played, online or
 * not. Each action first looks the player up through the repository off the main thread, then
 * moves back with runOnMainThread before it touches messages, sounds or online players. Reset and
 * setday compute a new StreakState with the streak calculator and pass it to store. store writes
 * it only if the row still holds the state that was read, so a change made in between gives a
 * conflict message instead of being overwritten. Failures are logged at SEVERE, and the sender
 * gets a generic error with the error sound.
 */
package dev.belvonia.player;

import dev.belvonia.BelvoNia;
import dev.belvonia.gui.CalendarMenu;
import dev.belvonia.sound.SoundType;
import dev.belvonia.storage.PlayerRecord;
import dev.belvonia.streak.StreakState;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The admin subcommands info, reset and setday for online or stored players. Database answers are
 * handled on the main thread; changes are stored guarded by the version that was read.
 */
public final class AdminService {

    /**
     * Has no zone of its own: the claim instant is first converted to the reward clock's zone, so
     * the shown time matches the clock that decides the days.
     */
    private static final DateTimeFormatter LAST_CLAIM = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final BelvoNia plugin;

    public AdminService(BelvoNia plugin) {
        this.plugin = plugin;
    }

    /** Shows the player's progress and the number of claims in the history. */
    public void info(CommandSender sender, String name) {
        // Two async hops in a row: withRecord hands over the record on the main thread, the claim
        // count is requested from there, and its answer is moved to the main thread again before
        // anything is sent.
        withRecord(sender, name, record -> plugin.repository().countClaims(record.uuid())
                .whenComplete((count, error) -> plugin.runOnMainThread(() -> {
                    if (error != null) {
                        failed(sender, "read the claim history of " + record.name(), error);
                        return;
                    }
                    // Next day and streak are derived from the stored state and today's date
                    // rather than printed raw from the record.
                    var calculator = plugin.streakCalculator();
                    LocalDate today = plugin.rewardClock().today();
                    StreakState state = record.state();
                    // lastClaimAt is the real claim time; setday moves lastClaimDate without a claim.
                    Component last = record.lastClaimAt() == null ? plugin.messages().get("admin.info-never")
                            : Component.text(LocalDateTime.ofInstant(record.lastClaimAt(),
                                    plugin.rewardClock().zone()).format(LAST_CLAIM));
                    // One resolver set serves both admin.info and admin.info-pending, so the
                    // pending line can use every placeholder of the main text plus its own
                    // pending.
                    TagResolver placeholders = TagResolver.resolver(
                            Placeholder.unparsed("player", record.name()),
                            Placeholder.unparsed("day", String.valueOf(calculator.nextDay(state, today))),
                            Placeholder.unparsed("days", String.valueOf(calculator.cycleLength())),
                            Placeholder.unparsed("streak", String.valueOf(calculator.currentStreak(state, today))),
                            Placeholder.unparsed("total", String.valueOf(state.totalClaims())),
                            Placeholder.unparsed("claims", String.valueOf(count)),
                            Placeholder.component("last", last));
                    plugin.messages().send(sender, "admin.info", placeholders);
                    if (record.pendingDay() != null) {
                        plugin.messages().send(sender, "admin.info-pending", placeholders,
                                Placeholder.unparsed("pending", String.valueOf(record.pendingDay())));
                    }
                })));
    }

    /** Back to day 1 with a streak of 0; the total is kept. */
    public void reset(CommandSender sender, String name) {
        // The new state comes from the stored state and today's date; the write then goes through
        // the version check in store like setday.
        withRecord(sender, name, record -> store(sender, record,
                plugin.streakCalculator().reset(record.state(), plugin.rewardClock().today()), "admin.reset"));
    }

    /** Makes {@code day} the next day paid out; a day past the cycle is refused. */
    public void setDay(CommandSender sender, String name, int day) {
        // The day is checked before any lookup, so an out-of-range day costs no query and never
        // produces an unknown-player message as well.
        if (dayFits(sender, day)) {
            withRecord(sender, name, record -> store(sender, record, plugin.streakCalculator().setDay(
                    record.state(), plugin.rewardClock().today(), day), "admin.setday"));
        }
    }

    private boolean dayFits(CommandSender sender, int day) {
        // Example with a 7-day cycle: day 7 passes, while day 8 fails 8 <= 7 and sends
        // admin.invalid-day with day=8 and days=7.
        int days = plugin.streakCalculator().cycleLength();
        if (day <= days) {
            return true;
        }
        error(sender, "admin.invalid-day", Placeholder.unparsed("day", String.valueOf(day)),
                Placeholder.unparsed("days", String.valueOf(days)));
        return false;
    }

    /** Looks the player up by name (ignoring case) and runs {@code action} on the main thread. */
    private void withRecord(CommandSender sender, String name, Consumer<PlayerRecord> action) {
        // error is tested first because found is null when the query failed; action only ever
        // receives a present record, on the main thread.
        plugin.repository().findByName(name).whenComplete((found, error) -> plugin.runOnMainThread(() -> {
            if (error != null) {
                failed(sender, "look up the player " + name, error);
            } else if (found.isEmpty()) {
                error(sender, "admin.unknown-player", Placeholder.unparsed("player", name));
            } else {
                action.accept(found.get());
            }
        }));
    }

    /** Stores {@code updated} if the row still has the version read, then updates an online player. */
    private void store(CommandSender sender, PlayerRecord record, StreakState updated, String successKey) {
        TagResolver player = Placeholder.unparsed("player", record.name());
        // The state read by withRecord goes along with the new one, so the repository can refuse
        // the write (stored == false) when the row changed after the lookup.
        plugin.repository().updateState(record.uuid(), record.state(), updated)
                .whenComplete((stored, error) -> plugin.runOnMainThread(() -> {
                    if (error != null) {
                        failed(sender, "store the reward data of " + record.name(), error);
                        return;
                    }
                    // A conflict is not retried; the admin has to run the command again against
                    // the fresh data.
                    if (!stored) {
                        error(sender, "admin.conflict", player);
                        return;
                    }
                    plugin.debug(sender.getName() + " changed the reward data of " + record.name() + ": " + updated + ".");
                    // Only an online player has a cached record in playerData and possibly an open
                    // calendar; for an offline player only the stored row changes.
                    Player online = plugin.getServer().getPlayer(record.uuid());
                    if (online != null) {
                        plugin.playerData().put(record.withState(updated));
                        CalendarMenu.refreshIfOpen(online);
                    }
                    var calculator = plugin.streakCalculator();
                    plugin.sounds().play(sender, SoundType.SUCCESS);
                    // The reported day is computed from the updated state, e.g. setday Alex 5
                    // answers with 5/7 in a 7-day cycle.
                    plugin.messages().send(sender, successKey, player,
                            Placeholder.unparsed("day", String.valueOf(
                                    calculator.nextDay(updated, plugin.rewardClock().today()))),
                            Placeholder.unparsed("days", String.valueOf(calculator.cycleLength())));
                }));
    }

    /**
     * The full exception goes to the server log, while the sender only sees the generic
     * admin.error text.
     */
    private void failed(CommandSender sender, String action, Throwable error) {
        plugin.getLogger().log(Level.SEVERE, "Could not " + action + ".", error);
        error(sender, "admin.error");
    }

    /**
     * The error sound is played before the text, for both database failures and refused input.
     */
    private void error(CommandSender sender, String key, TagResolver... placeholders) {
        plugin.sounds().play(sender, SoundType.ERROR);
        plugin.messages().send(sender, key, placeholders);
    }
}
