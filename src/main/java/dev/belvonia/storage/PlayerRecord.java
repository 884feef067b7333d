package dev.belvonia.storage;

import dev.belvonia.streak.StreakState;

import java.time.Instant;
import java.util.UUID;

/**
 * A player's live state as stored by {@link Database} - the streak {@link StreakState} together with
 * bookkeeping the engine does not care about.
 *
 * @param name the player's last known name
 * @param lastClaimAt the exact time of the last claim, or {@code null} if there was none
 * @param pendingDay the day still owed to the player, or {@code null} if none is owed
 */
public record PlayerRecord(
    UUID uuid,
    String name,
    StreakState state,
    Instant lastClaimAt,
    Integer pendingDay) {

  /**
   * Returns a copy with only the streak state replaced; this record never changes.
   */
  public PlayerRecord withState(StreakState newState) {
    return new PlayerRecord(uuid, name, newState, lastClaimAt, pendingDay);
  }

  /**
   * Passing null clears the owed day in the copy.
   */
  public PlayerRecord withPendingDay(Integer day) {
    return new PlayerRecord(uuid, name, state, lastClaimAt, day);
  }
}
