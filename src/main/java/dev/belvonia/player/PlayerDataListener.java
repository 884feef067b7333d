/*
 * Loads each player's reward record while they log in, so that /daily can use it right after
 * joining. onPreLogin blocks the async login thread for up to loginTimeout and parks the result in
 * a map. onJoin moves that result into PlayerDataCache, or starts a background load if there is
 * none. A join reminder is scheduled, and it waits for the data when needed. onQuit drops both the
 * parked result and the cached data.
 */
package dev.belvonia.player;

import dev.belvonia.BelvoNia;
import dev.belvonia.config.JoinReminderSettings;
import dev.belvonia.storage.PlayerRecord;
import dev.belvonia.storage.PlayerRepository;
import dev.belvonia.streak.StreakCalculator;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Logins, joins en quits: laden vóór /daily, herinnering na het joinen, opruimen bij vertrek. */
public final class PlayerDataListener implements Listener {

  // Een preload ouder dan dit hoort bij een login die nooit joinde; zo lekt het geheugen niet vol.
  private static final Duration PRELOAD_MAX_AGE = Duration.ofMinutes(1);

  private final BelvoNia plugin;
  private final PlayerRepository repository;
  private final PlayerDataCache cache;
  /**
   * This bounds how long a login waits for the repository before it continues without preloaded
   * data.
   */
  private final Duration loginTimeout;

  /** Opgehaald tijdens de login, opgepakt bij het joinen. */
  private final Map<UUID, Preloaded> preloaded = new ConcurrentHashMap<>();

  /**
   * The load time lets entries from logins that never joined expire.
   */
  private record Preloaded(PlayerRecord record, long loadedAtMillis) {}

  public PlayerDataListener(
      BelvoNia plugin, PlayerRepository repository, PlayerDataCache cache, Duration loginTimeout) {
    this.plugin = plugin;
    this.repository = repository;
    this.cache = cache;
    this.loginTimeout = loginTimeout;
  }

  /**
   * At MONITOR priority the login result set by other handlers is final, so only allowed logins
   * trigger a load.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onPreLogin(AsyncPlayerPreLoginEvent event) {
    long now = System.currentTimeMillis();
    // Stale entries are pruned on each pre-login. For example, an entry loaded at 0 ms is removed
    // by a login at 60001 ms.
    preloaded.values().removeIf(entry -> now - entry.loadedAtMillis() > PRELOAD_MAX_AGE.toMillis());
    if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
      return;
    }
    UUID uuid = event.getUniqueId();
    try {
      // The blocking get runs on the async login thread. A timeout or a repository error falls
      // through to the generic catch, and the join then loads the data in the background.
      PlayerRecord record =
          repository
              .loadOrCreate(uuid, event.getName())
              .get(loginTimeout.toMillis(), TimeUnit.MILLISECONDS);
      preloaded.put(uuid, new Preloaded(record, now));
    } catch (InterruptedException e) {
      // This restores the interrupt flag for the login thread, and no preload is stored.
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      // Geen blokkerende login: na PlayerJoinEvent laadt de cache opnieuw.
      plugin
          .getLogger()
          .log(
              Level.WARNING,
              "Could not load the reward data of " + event.getName()
                  + " while logging in - it will be loaded after joining.",
              e);
    }
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    // The entry is removed so it is used once. putLoaded also runs the onLoaded hook and any
    // actions waiting for the data.
    Preloaded entry = preloaded.remove(player.getUniqueId());
    if (entry != null) {
      plugin.debug("Reward data of " + player.getName() + " was loaded while logging in.");
      cache.putLoaded(player, entry.record());
    } else {
      cache.loadAsync(player);
    }
    scheduleReminder(player);
  }

  private void scheduleReminder(Player player) {
    JoinReminderSettings settings = plugin.pluginConfig().joinReminder();
    if (!settings.enabled()) {
      return;
    }
    UUID uuid = player.getUniqueId();
    // Seconds are converted to server ticks at 20 per second, so a 5 s delay is 100 ticks.
    // Sub-second parts are dropped by toSeconds.
    long delayTicks = settings.delay().toSeconds() * 20;
    plugin
        .getServer()
        .getScheduler()
        .runTaskLater(
            plugin,
            () -> {
              // The player may have left during the delay. whenLoaded runs the reminder now, or
              // after the data arrives.
              Player online = plugin.getServer().getPlayer(uuid);
              if (online != null) {
                // Wacht zo nodig tot de gegevens geladen zijn.
                cache.whenLoaded(online, this::remindIfAvailable);
              }
            },
            delayTicks);
  }

  private void remindIfAvailable(Player player) {
    PlayerRecord record = cache.get(player.getUniqueId());
    StreakCalculator calculator = plugin.streakCalculator();
    LocalDate today = plugin.rewardClock().today();
    // No reminder is sent when the data is missing or today's reward is already claimed.
    if (record == null || !calculator.isAvailable(record.state(), today)) {
      return;
    }
    plugin
        .messages()
        .send(
            player,
            "join-reminder",
            Placeholder.component("player", player.name()),
            Placeholder.unparsed("day", String.valueOf(calculator.nextDay(record.state(), today))),
            Placeholder.unparsed("days", String.valueOf(calculator.cycleLength())));
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    UUID uuid = event.getPlayer().getUniqueId();
    // Removing the preload and the cache entry makes any load that finishes later count as stale,
    // and PlayerDataCache discards it.
    preloaded.remove(uuid);
    // Wachtende handelingen vervallen met remove(); een lopende tryClaim handelt ClaimService zelf af.
    cache.remove(uuid);
  }
}
