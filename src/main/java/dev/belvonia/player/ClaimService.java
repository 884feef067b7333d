/*
 * Runs a daily reward claim from the player's request through to delivery. claim checks the cached
 * record, availability and inventory fit on the main thread, then asks the repository to store the
 * advanced streak; finishClaim handles the answer back on the main thread. The startClaim/endClaim
 * lock in PlayerDataCache allows one claim per player at a time. Results that are saved but not
 * yet handed over are tracked in two maps, so shutdown or a departed player turns them into a
 * stored pending reward, which onDataLoaded and deliverPending hand out after the next load.
 */
package dev.belvonia.player;

import dev.belvonia.BelvoNia;
import dev.belvonia.gui.CalendarMenu;
import dev.belvonia.message.DurationFormatter;
import dev.belvonia.reward.FullInventoryMode;
import dev.belvonia.reward.Reward;
import dev.belvonia.reward.RewardGiver;
import dev.belvonia.sound.SoundType;
import dev.belvonia.storage.ClaimResult;
import dev.belvonia.storage.PlayerRecord;
import dev.belvonia.streak.RewardClock;
import dev.belvonia.streak.StreakCalculator;
import dev.belvonia.streak.StreakState;

import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Orchestratie van een beloningsclaim over tijd, streak, database, geven en feedback. */
public final class ClaimService {

  private final BelvoNia plugin;
  private final RewardGiver giver;
  // Opgeslagen claims en opgehaalde openstaande beloningen die nog op de hoofdthread geleverd moeten worden.
  private final Map<UUID, Integer> awaitingClaim = new ConcurrentHashMap<>();
  /**
   * Each map holds the reward day that the database has already committed but the main thread has
   * not yet delivered. Whichever of the delivery task or saveUndeliveredOnShutdown removes the
   * entry first owns it, so a reward is not both given and stored as pending. They are concurrent
   * maps because repository callbacks write to them and the main thread reads them.
   */
  private final Map<UUID, Integer> awaitingPending = new ConcurrentHashMap<>();

  public ClaimService(BelvoNia plugin, RewardGiver giver) {
    this.plugin = plugin;
    this.giver = giver;
  }

  /** Start een claim voor de speler; de uitkomst wordt op de hoofdthread verwerkt. */
  public void claim(Player player) {
    UUID uuid = player.getUniqueId();
    PlayerDataCache cache = plugin.playerData();
    PlayerRecord record = cache.get(uuid);
    // Without a cached record there is nothing to check against, so the load is started and the
    // player is told to retry; no claim lock is taken.
    if (record == null) {
      cache.loadAsync(player);
      error(player, "data-loading");
      return;
    }
    // The lock is released either in the finally block below or in finishClaim, so a second
    // request while the database call runs is ignored.
    if (!cache.startClaim(uuid)) {
      // Er loopt al een claim voor deze speler.
      plugin.debug("Ignored a claim of " + player.getName() + " - another claim is in progress.");
      return;
    }
    // This stays false on every early return or exception before the repository call is attached,
    // so finally releases the lock. Once it is true, finishClaim owns the release.
    boolean submitted = false;
    try {
      RewardClock clock = plugin.rewardClock();
      StreakCalculator calculator = plugin.streakCalculator();
      LocalDate today = clock.today();
      StreakState state = record.state();

      // A reward that is not available means today was already claimed, and the player sees the
      // time until the next reset.
      if (!calculator.isAvailable(state, today)) {
        alreadyClaimed(player);
        return;
      }
      int day = calculator.nextDay(state, today);
      List<Reward> rewards = plugin.rewardsConfig().day(day).rewardsFor(player);
      // The items are built once and reused in finishClaim, so the fit check below and the actual
      // handout use the same stacks.
      List<ItemStack> items = giver.buildItems(rewards);
      // In DENY mode a full inventory stops the claim before anything is written. Other modes
      // continue to the database.
      if (plugin.pluginConfig().daily().fullInventory() == FullInventoryMode.DENY
          && !giver.fits(player, items)) {
        error(player, "claim.inventory-full");
        return;
      }

      // The advanced state is computed here, and the repository receives both the old and the new
      // state.
      StreakState updated = calculator.claim(state, today);
      Instant now = clock.now();
      String server = plugin.pluginConfig().storage().serverName();

      plugin.debug(
          "Claiming day "
              + day
              + " for "
              + player.getName()
              + " (version "
              + state.version()
              + ").");
      plugin
          .repository()
          .tryClaim(uuid, state, updated, now, server)
          .whenComplete(
              (result, failure) -> {
                // Only a committed claim is recorded, and it is recorded before scheduling. If the
                // plugin is disabled before the task runs, shutdown still finds the day and stores
                // it as pending.
                if (failure == null && result.success()) {
                  awaitingClaim.put(uuid, day);
                }
                // Wordt de plugin uitgeschakeld, dan bergt saveUndeliveredOnShutdown de claim op.
                boolean scheduled =
                    plugin.runOnMainThread(() -> finishClaim(uuid, day, rewards, items, result, failure));
                // A false result means the task will not run, so delivery depends on the entry
                // saved at shutdown.
                if (!scheduled) {
                  plugin
                      .getLogger()
                      .info(
                          "Plugin is disabling - the reward of "
                              + player.getName()
                              + " will be delivered on the next join.");
                }
              });
      submitted = true;
    } finally {
      if (!submitted) {
        cache.endClaim(uuid);
        CalendarMenu.refreshIfOpen(player);
      }
    }
  }

  /** Hoofdthread: de database heeft geantwoord, geef de beloning of toon de fout. */
  private void finishClaim(
      UUID uuid, int day, List<Reward> rewards, List<ItemStack> items, ClaimResult result, Throwable failure) {
    PlayerDataCache cache = plugin.playerData();
    // The lock is released first so that every branch below leaves the player able to claim again.
    cache.endClaim(uuid);
    Player player = plugin.getServer().getPlayer(uuid);
    // On failure no awaitingClaim entry was made, because the put above requires failure to be
    // null.
    if (failure != null) {
      plugin
          .getLogger()
          .log(Level.SEVERE, "Could not save the reward claim of " + uuid + ".", failure);
      if (player != null) {
        error(player, "claim.error");
        CalendarMenu.refreshIfOpen(player);
      }
      return;
    }
    if (!result.success()) {
      plugin.debug("Claim of " + uuid + " was rejected by the database (data changed in the meantime).");
      // A rejected result may carry the current stored record. It replaces the stale cache entry
      // so the next attempt starts from it.
      if (result.record() != null) {
        cache.put(result.record());
      }
      if (player != null) {
        // If the stored state shows the reward is no longer available today, the rejection is
        // reported as already claimed. Otherwise it is reported as a conflict that the player can
        // retry.
        boolean claimedToday =
            result.record() != null
                && !plugin.streakCalculator().isAvailable(result.record().state(), plugin.rewardClock().today());
        if (claimedToday) {
          alreadyClaimed(player);
        } else {
          error(player, "claim.conflict");
        }
        CalendarMenu.refreshIfOpen(player);
      }
      return;
    }
    // Ontbreekt de claim, dan is hij bij het uitschakelen al als openstaand opgeslagen.
    if (awaitingClaim.remove(uuid) == null) {
      return;
    }
    // PlayerDataCache.put only stores records of players who are still online.
    cache.put(result.record());
    // The player left after the save. The committed reward becomes a pending day that is delivered
    // on the next load.
    if (player == null) {
      plugin
          .getLogger()
          .info(
              "Player "
                  + uuid
                  + " left while claiming day "
                  + day
                  + " - the reward will be delivered on the next join.");
      savePending(uuid, day);
      return;
    }
    // The placeholders use the state after the claim, so the streak and total shown already
    // include this claim.
    StreakState state = result.record().state();
    TagResolver placeholders = placeholders(player, day, state);
    giver.give(player, rewards, items, placeholders);
    plugin.sounds().play(player, SoundType.SUCCESS);
    plugin.messages().send(player, "claim.success", placeholders);
    CalendarMenu.refreshIfOpen(player);
    plugin.debug(player.getName() + " claimed day " + day + ", streak " + state.streak() + ".");
  }

  /** Hoofdthread: lever na het laden een openstaande beloning. */
  public void onDataLoaded(Player player, PlayerRecord record) {
    // A non-null pending day in a freshly loaded record triggers its delivery.
    if (record.pendingDay() != null) {
      deliverPending(player, record.pendingDay());
    }
  }

  private void deliverPending(Player player, int day) {
    UUID uuid = player.getUniqueId();
    plugin.debug("Delivering the pending reward (day " + day + ") of " + player.getName() + ".");
    // takePending returns true only if the stored pending day matched and was taken. From then on,
    // awaitingPending is the only record of the reward until it is given.
    plugin
        .repository()
        .takePending(uuid, day)
        .whenComplete(
            (taken, failure) -> {
              if (failure != null) {
                plugin
                    .getLogger()
                    .log(
                        Level.WARNING,
                        "Could not deliver the pending reward of "
                            + player.getName()
                            + " - it will be retried on the next join.",
                        failure);
                return;
              }
              if (!taken) {
                // Er stond geen (of een andere) openstaande beloning.
                return;
              }
              // Like awaitingClaim, the entry lets shutdown store the day again if the main-thread
              // task never runs.
              awaitingPending.put(uuid, day);
              plugin.runOnMainThread(
                  () -> {
                    if (awaitingPending.remove(uuid) == null) {
                      return;
                    }
                    PlayerRecord cached = plugin.playerData().get(uuid);
                    if (cached != null) {
                      // The cached copy drops its pending day so that it matches the repository
                      // after the take.
                      plugin.playerData().put(cached.withPendingDay(null));
                    }
                    Player online = plugin.getServer().getPlayer(uuid);
                    if (online == null) {
                      // Vertrokken: berg weer op voor de volgende login.
                      savePending(uuid, day);
                      return;
                    }
                    List<Reward> rewards = plugin.rewardsConfig().day(day).rewardsFor(online);
                    // Without a cached record the placeholders fall back to a fresh state.
                    StreakState state = cached != null ? cached.state() : StreakState.fresh();
                    TagResolver placeholders = placeholders(online, day, state);
                    // The rewards and items are rebuilt for the player now, not taken from the
                    // original claim.
                    giver.give(online, rewards, giver.buildItems(rewards), placeholders);
                    plugin.sounds().play(online, SoundType.SUCCESS);
                    plugin.messages().send(online, "claim.pending-delivered", placeholders);
                    CalendarMenu.refreshIfOpen(online);
                  });
            });
  }

  private void savePending(UUID uuid, int day) {
    plugin
        .repository()
        .setPending(uuid, day)
        .whenComplete(
            (saved, failure) -> {
              // On a failed write the reward is logged as lost. On a false result another pending
              // day already occupies the single slot.
              if (failure != null) {
                plugin
                    .getLogger()
                    .log(
                        Level.SEVERE,
                        "Could not save the undelivered reward (day "
                            + day
                            + ") of "
                            + uuid
                            + " - it is lost.",
                        failure);
              } else if (!saved) {
                logPendingSlotTaken(uuid, day);
              }
            });
  }

  /** Op uitschakelen: berg nog niet geleverde uitkomsten veilig op. */
  public void saveUndeliveredOnShutdown() {
    // The blocking variant writes each entry before returning. Clearing afterwards makes any
    // main-thread task that still runs find no entry and skip delivery.
    awaitingClaim.forEach(this::savePendingNow);
    awaitingPending.forEach(this::savePendingNow);
    awaitingClaim.clear();
    awaitingPending.clear();
  }

  private void savePendingNow(UUID uuid, int day) {
    try {
      if (plugin.repository().setPendingNow(uuid, day)) {
        plugin.getLogger().info("Saved the undelivered reward (day " + day + ") of " + uuid + ".");
      } else {
        logPendingSlotTaken(uuid, day);
      }
    } catch (SQLException e) {
      plugin
          .getLogger()
          .log(
              Level.SEVERE,
              "Could not save the undelivered reward (day " + day + ") of " + uuid + " - it is lost.",
              e);
    }
  }

  private void logPendingSlotTaken(UUID uuid, int day) {
    plugin
        .getLogger()
        .severe(
            "Could not save the undelivered reward (day "
                + day
                + ") of "
                + uuid
                + " - the player already has another pending reward. Please give this one manually.");
  }

  private void alreadyClaimed(Player player) {
    // The "time" placeholder shows how long until the reward clock resets.
    error(
        player,
        "claim.already-claimed",
        Placeholder.component(
            "time",
            DurationFormatter.format(
                plugin.rewardClock().timeUntilNextReset(), plugin.messages())));
  }

  /**
   * Fills the "player", "day", "days" (cycle length), "streak" and "total" placeholders used in
   * the claim messages.
   */
  private TagResolver placeholders(Player player, int day, StreakState state) {
    return TagResolver.resolver(
        Placeholder.component("player", player.name()),
        Placeholder.unparsed("day", String.valueOf(day)),
        Placeholder.unparsed("days", String.valueOf(plugin.rewardsConfig().cycleLength())),
        Placeholder.unparsed("streak", String.valueOf(state.streak())),
        Placeholder.unparsed("total", String.valueOf(state.totalClaims())));
  }

  /**
   * Every error plays the error sound and then sends the keyed message.
   */
  private void error(Player player, String key, TagResolver... placeholders) {
    plugin.sounds().play(player, SoundType.ERROR);
    plugin.messages().send(player, key, placeholders);
  }
}
