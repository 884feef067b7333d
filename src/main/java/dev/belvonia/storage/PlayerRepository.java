package dev.belvonia.storage;

import dev.belvonia.streak.StreakState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Persistence operations keyed by player UUID. */
public final class PlayerRepository {

  /**
   * read() fetches by column name, so this list must contain every column it reads; the order does
   * not matter.
   */
  private static final String COLUMNS =
      "uuid, name, cycle_day, streak, total_claims, last_claim_day, last_claim_at, pending_day, version";

  private final Database database;
  private final String players;
  private final String claims;

  public PlayerRepository(Database database) {
    this.database = database;
    this.players = database.playersTable();
    this.claims = database.claimsTable();
  }

  /** Loads the player's row, creating it with the fresh-player defaults on first contact. */
  public CompletableFuture<PlayerRecord> loadOrCreate(UUID uuid, String name) {
    return database.submit(
        connection -> {
          // One timestamp, so the insert and the update write the same last_seen.
          long now = System.currentTimeMillis();
          // The insert creates the row with fresh-player defaults and is a harmless no-op when it
          // already exists; the name is refreshed unconditionally right after, so both new players
          // and renamed players end up in one code path.
          try (PreparedStatement insert =
              connection.prepareStatement(
                  database
                      .dialect()
                      .insertIfAbsent(
                          players, "uuid", "uuid", "name", "name_lower", "last_seen"))) {
            insert.setString(1, uuid.toString());
            insert.setString(2, name);
            // Stored with lower(), the same Locale.ROOT form that findByName and suggestNames
            // compare against.
            insert.setString(3, lower(name));
            insert.setLong(4, now);
            insert.executeUpdate();
          }
          try (PreparedStatement update =
              connection.prepareStatement(
                  "UPDATE "
                      + players
                      + " SET name = ?, name_lower = ?, last_seen = ? WHERE uuid = ?")) {
            update.setString(1, name);
            update.setString(2, lower(name));
            update.setLong(3, now);
            update.setString(4, uuid.toString());
            update.executeUpdate();
          }
          // The row was just inserted or already existed, so an empty result means it was deleted
          // in between.
          return select(connection, uuid)
              .orElseThrow(
                  () ->
                      new SQLException(
                          "Row of " + uuid + " disappeared right after insert."));
        });
  }

  public CompletableFuture<Optional<PlayerRecord>> find(UUID uuid) {
    return database.submit(connection -> select(connection, uuid));
  }

  /**
   * Finds the player stored under {@code name}, ignoring case.
   *
   * <p>Several rows can carry the same name, so the most recently seen one wins.
   */
  public CompletableFuture<Optional<PlayerRecord>> findByName(String name) {
    return database.submit(
        connection -> {
          try (PreparedStatement query =
              connection.prepareStatement(
                  "SELECT " + COLUMNS + " FROM " + players
                      + " WHERE name_lower = ? ORDER BY last_seen DESC LIMIT 1")) {
            query.setString(1, lower(name));
            try (ResultSet rows = query.executeQuery()) {
              return rows.next() ? Optional.of(read(rows)) : Optional.empty();
            }
          }
        });
  }

  /**
   * Names of stored players starting with {@code prefix}, ordered by lowercased name, at most
   * {@code limit} of them.
   *
   * <p>Matching is a plain prefix match on the lowercased name, expressed as a range so it can use
   * the {@code name_lower} index.
   */
  public CompletableFuture<List<String>> suggestNames(String prefix, int limit) {
    // Lowercased once, on the caller's thread, before the task is queued.
    String from = lower(prefix);
    // '{' sorts right after 'z', so the range covers every lowercased name starting with the prefix.
    return database.submit(
        connection -> {
          try (PreparedStatement query =
              connection.prepareStatement(
                  "SELECT name FROM "
                      + players
                      + " WHERE name_lower >= ? AND name_lower < ? ORDER BY name_lower LIMIT ?")) {
            query.setString(1, from);
            // Example: prefix "ste" gives the range ["ste", "ste{"), which matches "steve" but not
            // "stf". Lowercased letters, digits and underscore all sort below '{'.
            query.setString(2, from + "{");
            query.setInt(3, limit);
            List<String> names = new ArrayList<>();
            try (ResultSet rows = query.executeQuery()) {
              while (rows.next()) {
                names.add(rows.getString(1));
              }
            }
            return names;
          }
        });
  }

  /**
   * Stores a claimed state and appends it to the claim log in one transaction, or does nothing when
   * the row has moved on since {@code expected} was read.
   *
   * <p>Besides the version, the update also requires the stored claim day to be earlier than the
   * new one, so the same day can never be claimed twice.
   */
  public CompletableFuture<ClaimResult> tryClaim(
      UUID uuid, StreakState expected, StreakState updated, Instant now, String server) {
    return database.submit(
        connection -> {
          // Saved so the pooled connection goes back to the pool with the auto-commit mode it
          // arrived with.
          boolean autoCommit = connection.getAutoCommit();
          // The player update and the log insert must commit or roll back together.
          connection.setAutoCommit(false);
          try {
            int changed;
            try (PreparedStatement update =
                connection.prepareStatement(
                    "UPDATE "
                        + players
                        + " SET cycle_day = ?, streak = ?, total_claims = ?,"
                        + " last_claim_day = ?, last_claim_at = ?, version = version + 1"
                        + " WHERE uuid = ? AND version = ?"
                        // A claim only ever moves the date forward.
                        + " AND (last_claim_day IS NULL OR last_claim_day < ?)")) {
              update.setInt(1, updated.cycleDay());
              update.setInt(2, updated.streak());
              update.setInt(3, updated.totalClaims());
              // updated must carry a claim date; a null lastClaimDate throws here.
              update.setLong(4, updated.lastClaimDate().toEpochDay());
              update.setLong(5, now.toEpochMilli());
              update.setString(6, uuid.toString());
              update.setInt(7, expected.version());
              // The same day is bound twice, once to store it and once for the strictly-earlier
              // guard. Example: stored 19800 and new 19800 update 0 rows even when the version
              // matches.
              update.setLong(8, updated.lastClaimDate().toEpochDay());
              changed = update.executeUpdate();
            }
            // Zero rows means a different version, a day that is not later, or a missing row. The
            // re-read then returns the stored state or null.
            if (changed != 1) {
              // The row changed first: its values stand, ours are dropped, and the log never
              // mentions the lost claim.
              connection.rollback();
              return new ClaimResult(false, select(connection, uuid).orElse(null));
            }
            try (PreparedStatement log =
                connection.prepareStatement(
                    "INSERT INTO "
                        + claims
                        + " (uuid, cycle_day, streak, claimed_at, server) VALUES (?, ?, ?, ?, ?)")) {
              log.setString(1, uuid.toString());
              log.setInt(2, updated.cycleDay());
              log.setInt(3, updated.streak());
              log.setLong(4, now.toEpochMilli());
              log.setString(5, server);
              log.executeUpdate();
            }
            connection.commit();
            // Re-read after commit so the returned version is the incremented one.
            return new ClaimResult(true, select(connection, uuid).orElse(null));
          } catch (SQLException e) {
            // Covers a failed log insert too, so the player update is undone along with it.
            connection.rollback();
            throw e;
          } finally {
            // Runs in finally so auto-commit is restored even after a rollback or an exception.
            connection.setAutoCommit(autoCommit);
          }
        });
  }

  /**
   * Stores the given values, guarded by the version read before editing so concurrent edits cannot
   * lose writes.
   */
  public CompletableFuture<Boolean> updateState(
      UUID uuid, StreakState expected, StreakState updated) {
    return database.submit(
        connection -> {
          try (PreparedStatement update =
              connection.prepareStatement(
                  "UPDATE "
                      + players
                      + " SET cycle_day = ?, streak = ?, total_claims = ?,"
                      + " last_claim_day = ?, version = version + 1"
                      + " WHERE uuid = ? AND version = ?")) {
            update.setInt(1, updated.cycleDay());
            update.setInt(2, updated.streak());
            update.setInt(3, updated.totalClaims());
            setEpochDay(update, 4, updated.lastClaimDate());
            update.setString(5, uuid.toString());
            update.setInt(6, expected.version());
            // False when the version has moved on or the row does not exist.
            return update.executeUpdate() == 1;
          }
        });
  }

  /**
   * Records {@code day} as owed, unless a day is already pending. Returns whether it was stored.
   */
  public CompletableFuture<Boolean> setPending(UUID uuid, int day) {
    return database.submit(connection -> setPendingNow(connection, uuid, day));
  }

  /** The same, on the calling thread. */
  public boolean setPendingNow(UUID uuid, int day) throws SQLException {
    // Blocks the calling thread until the update finishes.
    return database.runNow(connection -> setPendingNow(connection, uuid, day));
  }

  private boolean setPendingNow(Connection connection, UUID uuid, int day) throws SQLException {
    try (PreparedStatement update =
        connection.prepareStatement(
            "UPDATE " + players + " SET pending_day = ? WHERE uuid = ? AND pending_day IS NULL")) {
      update.setInt(1, day);
      update.setString(2, uuid.toString());
      return update.executeUpdate() == 1;
    }
  }

  /**
   * Clears the pending day that was actually reported - and nothing else.
   *
   * <p>Matching the exact day keeps a day recorded after the snapshot was read from being cleared.
   */
  public CompletableFuture<Boolean> takePending(UUID uuid, int day) {
    return database.submit(
        connection -> {
          try (PreparedStatement update =
              connection.prepareStatement(
                  "UPDATE " + players + " SET pending_day = NULL WHERE uuid = ? AND pending_day = ?")) {
            update.setString(1, uuid.toString());
            update.setInt(2, day);
            return update.executeUpdate() == 1;
          }
        });
  }

  /** Deletes claim-log entries older than {@code olderThan}; returns how many were removed. */
  public CompletableFuture<Integer> purgeHistory(Instant olderThan) {
    return database.submit(
        connection -> {
          try (PreparedStatement delete =
              connection.prepareStatement("DELETE FROM " + claims + " WHERE claimed_at < ?")) {
            // Strictly older: an entry stamped exactly at olderThan is kept.
            delete.setLong(1, olderThan.toEpochMilli());
            return delete.executeUpdate();
          }
        });
  }

  /** Number of log entries for the player (only the part not yet purged). */
  public CompletableFuture<Integer> countClaims(UUID uuid) {
    return database.submit(
        connection -> {
          try (PreparedStatement query =
              connection.prepareStatement(
                  "SELECT COUNT(*) FROM " + claims + " WHERE uuid = ?")) {
            query.setString(1, uuid.toString());
            try (ResultSet rows = query.executeQuery()) {
              // COUNT(*) always yields exactly one row, so next() is not checked.
              rows.next();
              return rows.getInt(1);
            }
          }
        });
  }

  private Optional<PlayerRecord> select(Connection connection, UUID uuid) throws SQLException {
    try (PreparedStatement query =
        connection.prepareStatement("SELECT " + COLUMNS + " FROM " + players + " WHERE uuid = ?")) {
      query.setString(1, uuid.toString());
      try (ResultSet rows = query.executeQuery()) {
        return rows.next() ? Optional.of(read(rows)) : Optional.empty();
      }
    }
  }

  private static PlayerRecord read(ResultSet rows) throws SQLException {
    // getObject keeps SQL NULL as null, where getLong would return 0. Number accepts both the
    // Integer and the Long that drivers may return.
    Number epochDay = (Number) rows.getObject("last_claim_day");
    Number epochMilli = (Number) rows.getObject("last_claim_at");
    Number pending = (Number) rows.getObject("pending_day");
    StreakState state =
        new StreakState(
            rows.getInt("cycle_day"),
            rows.getInt("streak"),
            rows.getInt("total_claims"),
            epochDay == null ? null : LocalDate.ofEpochDay(epochDay.longValue()),
            rows.getInt("version"));
    return new PlayerRecord(
        UUID.fromString(rows.getString("uuid")),
        rows.getString("name"),
        state,
        epochMilli == null ? null : Instant.ofEpochMilli(epochMilli.longValue()),
        pending == null ? null : pending.intValue());
  }

  private static void setEpochDay(PreparedStatement statement, int index, LocalDate date)
      throws SQLException {
    if (date == null) {
      // BIGINT matches the column type of last_claim_day.
      statement.setNull(index, java.sql.Types.BIGINT);
    } else {
      statement.setLong(index, date.toEpochDay());
    }
  }

  private static String lower(String name) {
    return name.toLowerCase(Locale.ROOT);
  }
}
