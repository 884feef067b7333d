package dev.belvonia.storage;

/** Which database backend BelvoNia talks to. */
public enum DatabaseType {
  /**
   * This is also the fallback: SqlDialect.of maps anything but MYSQL to SQLite.
   */
  SQLITE,
  MYSQL
}
