package dev.belvonia.storage;

import java.util.Collections;
import java.util.List;

/**
 * The only place that writes SQL text by hand, so that all syntax that differs between SQLite and
 * MySQL lives in one file.
 *
 * <ul>
 *   <li>Auto-increment primary key: SQLite {@code INTEGER PRIMARY KEY AUTOINCREMENT} / MySQL
 *       {@code BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY}.
 *   <li>An index inside {@code CREATE TABLE} is MySQL-only; SQLite gets separate
 *       {@code CREATE INDEX IF NOT EXISTS}.
 *   <li>Insert-if-absent: SQLite uses {@code ON CONFLICT(key) DO NOTHING}; MySQL uses
 *       {@code ON DUPLICATE KEY UPDATE key = key}, which leaves the existing row unchanged.
 * </ul>
 *
 * Timestamp columns hold epoch values, so date arithmetic stays in Java and never runs through
 * dialect-specific functions.
 */
public enum SqlDialect {
  SQLITE,
  MYSQL;

  public static SqlDialect of(DatabaseType type) {
    // A null type also compares unequal to MYSQL and yields SQLITE.
    return type == DatabaseType.MYSQL ? MYSQL : SQLITE;
  }

  /** MySQL appends an explicit engine clause; SQLite has no such syntax. */
  private String tableOptions() {
    // utf8mb4 stores the full Unicode range, including four-byte characters.
    return this == MYSQL ? " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4" : "";
  }

  public String createPlayersTable(String table) {
    // SQLite has no inline INDEX clause; its indexes come from createIndexes.
    String index = this == MYSQL ? ",\n  INDEX idx_" + table + "_name (name_lower)" : "";
    return "CREATE TABLE IF NOT EXISTS "
        + table
        + " (\n"
        + "  uuid           CHAR(36)    NOT NULL PRIMARY KEY,\n"
        + "  name           VARCHAR(16) NOT NULL,\n"
        + "  name_lower     VARCHAR(16) NOT NULL,\n"
        + "  cycle_day      INT         NOT NULL DEFAULT 0,\n"
        + "  streak         INT         NOT NULL DEFAULT 0,\n"
        + "  total_claims   INT         NOT NULL DEFAULT 0,\n"
        + "  last_claim_day BIGINT      NULL,\n"
        + "  last_claim_at  BIGINT      NULL,\n"
        + "  pending_day    INT         NULL,\n"
        + "  last_seen      BIGINT      NOT NULL DEFAULT 0,\n"
        + "  version        INT         NOT NULL DEFAULT 0"
        + index
        + "\n)"
        + tableOptions();
  }

  public String createClaimsTable(String table) {
    String id =
        this == MYSQL
            ? "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY"
            : "id INTEGER PRIMARY KEY AUTOINCREMENT";
    String indexes =
        this == MYSQL
            ? ",\n  INDEX idx_"
                + table
                + "_uuid (uuid),\n"
                + "  INDEX idx_"
                + table
                + "_time (claimed_at)"
            : "";
    return "CREATE TABLE IF NOT EXISTS "
        + table
        + " (\n"
        + "  "
        + id
        + ",\n"
        + "  uuid       CHAR(36)    NOT NULL,\n"
        + "  cycle_day  INT         NOT NULL,\n"
        + "  streak     INT         NOT NULL,\n"
        + "  claimed_at BIGINT      NOT NULL,\n"
        + "  server     VARCHAR(64) NOT NULL"
        + indexes
        + "\n)"
        + tableOptions();
  }

  public String createMetaTable(String table) {
    return "CREATE TABLE IF NOT EXISTS "
        + table
        + " (\n"
        + "  meta_key   VARCHAR(32) NOT NULL PRIMARY KEY,\n"
        + "  meta_value VARCHAR(64) NOT NULL\n"
        + ")"
        + tableOptions();
  }

  /** Standalone {@code CREATE INDEX} statements - empty for MySQL, which creates them inline. */
  public List<String> createIndexes(String playersTable, String claimsTable) {
    if (this == MYSQL) {
      // MySQL already created these inline with the tables.
      return List.of();
    }
    return List.of(
        "CREATE INDEX IF NOT EXISTS idx_" + playersTable + "_name ON " + playersTable + " (name_lower)",
        "CREATE INDEX IF NOT EXISTS idx_" + claimsTable + "_uuid ON " + claimsTable + " (uuid)",
        "CREATE INDEX IF NOT EXISTS idx_" + claimsTable + "_time ON " + claimsTable + " (claimed_at)");
  }

  /**
   * Inserts the row unless {@code keyColumn} already holds its value.
   *
   * @param columns all inserted columns, including {@code keyColumn}
   */
  public String insertIfAbsent(String table, String keyColumn, String... columns) {
    // The order of columns is the order of the ? parameters the caller binds.
    String names = String.join(", ", columns);
    String marks = String.join(", ", Collections.nCopies(columns.length, "?"));
    String insert = "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
    return this == MYSQL
        ? insert + " ON DUPLICATE KEY UPDATE " + keyColumn + " = " + keyColumn
        : insert + " ON CONFLICT(" + keyColumn + ") DO NOTHING";
  }
}
