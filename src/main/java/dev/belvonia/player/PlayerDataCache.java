package dev.belvonia.player;

import dev.belvonia.BelvoNia;
import dev.belvonia.storage.PlayerRecord;
import dev.belvonia.storage.PlayerRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.entity.Player;

/** Een beloningsrecord per online speler, opgehaald op de achtergrond en op de hoofdthread beschikbaar. */
public final class PlayerDataCache {

  private final BelvoNia plugin;
  private final PlayerRepository repository;
  private final BiConsumer<Player, PlayerRecord> onLoaded;

  /**
   * These are plain HashMaps and a HashSet, so every method is for the main thread only.
   * Background results reach them through runOnMainThread.
   */
  private final Map<UUID, PlayerRecord> records = new HashMap<>();
  /** The running load of each player, marked by a token of its own. */
  private final Map<UUID, Object> loading = new HashMap<>();
  private final Set<UUID> claiming = new HashSet<>();
  private final Map<UUID, List<Consumer<Player>>> waiting = new HashMap<>();

  public PlayerDataCache(
      BelvoNia plugin, PlayerRepository repository, BiConsumer<Player, PlayerRecord> onLoaded) {
    this.plugin = plugin;
    this.repository = repository;
    this.onLoaded = onLoaded;
  }

  /** Hoofdthread. */
  public PlayerRecord get(UUID uuid) {
    return records.get(uuid);
  }

  /** Hoofdthread: cachet alleen records van spelers die nog online zijn. */
  public void put(PlayerRecord record) {
    // A late background result for a player who has left is dropped instead of being cached again.
    if (plugin.getServer().getPlayer(record.uuid()) != null) {
      records.put(record.uuid(), record);
    }
  }

  /** Hoofdthread: het record is binnen. Runt de onLoaded-hook en de wachtende handelingen. */
  public void putLoaded(Player player, PlayerRecord record) {
    records.put(player.getUniqueId(), record);
    // The onLoaded hook runs before the queued actions. Queued actions run once and are then
    // removed.
    onLoaded.accept(player, record);
    List<Consumer<Player>> actions = waiting.remove(player.getUniqueId());
    if (actions != null) {
      actions.forEach(action -> action.accept(player));
    }
  }

  /**
   * Voert de handeling direct uit als de data aanwezig is; anders wordt ze bewaard en uitgevoerd
   * zodra de data verschijnt, terwijl er ook direct geladen wordt. Levert true bij de direct-pad.
   */
  public boolean whenLoaded(Player player, Consumer<Player> action) {
    if (records.containsKey(player.getUniqueId())) {
      action.accept(player);
      return true;
    }
    // Several callers may queue actions, but loadAsync starts only one load per player.
    waiting.computeIfAbsent(player.getUniqueId(), uuid -> new ArrayList<>()).add(action);
    loadAsync(player);
    return false;
  }

  /** Hoofdthread: is het record (nog) aan het laden? */
  public boolean isLoading(UUID uuid) {
    return loading.containsKey(uuid);
  }

  /** Hoofdthread: laadt op de achtergrond en cachet bij succes. */
  public void loadAsync(Player player) {
    UUID uuid = player.getUniqueId();
    Object token = new Object();
    // putIfAbsent() returns the other token while a load is already running for this player.
    if (loading.putIfAbsent(uuid, token) != null) {
      return;
    }
    plugin.debug("Loading reward data of " + player.getName() + "...");
    repository
        .loadOrCreate(uuid, player.getName())
        .whenComplete(
            (record, error) ->
                plugin.runOnMainThread(
                    () -> {
                      // This is cleared before the error check so the next call can start a new
                      // load. A load that remove() dropped, as on a quit, or that a newer load
                      // replaced after a rejoin, is stale and discarded below.
                      boolean current = loading.remove(uuid, token);
                      if (current && error != null) {
                        // Laadfout: de wachtende handelingen vervallen.
                        waiting.remove(uuid);
                        plugin
                            .getLogger()
                            .log(
                                Level.WARNING,
                                "Could not load the reward data of "
                                    + player.getName()
                                    + " - it will be loaded again on the next /daily.",
                                error);
                        return;
                      }
                      // The player is looked up again because they may have left while loading.
                      Player online = plugin.getServer().getPlayer(uuid);
                      if (!current || online == null) {
                        plugin.debug(
                            "Discarded the reward data of " + player.getName() + " - the player has left.");
                        return;
                      }
                      putLoaded(online, record);
                    }));
  }

  /** Hoofdthread. */
  public void remove(UUID uuid) {
    // The claiming set is left alone; a running claim releases it in finishClaim.
    records.remove(uuid);
    loading.remove(uuid);
    waiting.remove(uuid);
  }

  /** Hoofdthread: start een claim; false als er al een loopt voor deze speler. */
  public boolean startClaim(UUID uuid) {
    return claiming.add(uuid);
  }

  /** Hoofdthread: claim afgehandeld of afgebroken. */
  public void endClaim(UUID uuid) {
    claiming.remove(uuid);
  }
}
