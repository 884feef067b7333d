package dev.belvonia.storage;

import dev.belvonia.lib.hikari.HikariConfig;
import dev.belvonia.lib.hikari.HikariDataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * The plugin's connection to a SQLite or MySQL database through a HikariCP pool plus a dedicated
 * worker pool.
 *
 * <p>{@link #submit(SqlWork)} runs the work on a small thread pool and never touches the caller's
 * thread. {@link #runNow(SqlWork)} is the exception - it blocks the calling thread.
 */
public final class Database {

  /** The schema version this jar writes and understands. */
  public static final int SCHEMA_VERSION = 1;

  private static final String SQLITE_DRIVER = "org.sqlite.JDBC";
  private static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";

  private final HikariDataSource dataSource;
  private final ExecutorService executor;
  private final SqlDialect dialect;
  private final String playersTable;
  private final String claimsTable;
  private final String metaTable;

  private Database(
      HikariDataSource dataSource,
      ExecutorService executor,
      SqlDialect dialect,
      String tablePrefix) {
    this.dataSource = dataSource;
    this.executor = executor;
    this.dialect = dialect;
    this.playersTable = tablePrefix + "players";
    this.claimsTable = tablePrefix + "claims";
    this.metaTable = tablePrefix + "meta";
  }

  /**
   * Opens the pool and creates missing tables and indexes.
   *
   * @param settings the storage part of {@code config.yml}
   * @param dataFolder the plugin folder; relative SQLite paths resolve against it
   * @param logger receives warnings
   */
  public static Database open(StorageSettings settings, Path dataFolder, Logger logger)
      throws SQLException {
    SqlDialect dialect = SqlDialect.of(settings.type());
    // Every dialect other than MYSQL uses the SQLite driver.
    String driverClass = dialect == SqlDialect.MYSQL ? MYSQL_DRIVER : SQLITE_DRIVER;
    checkDriver(driverClass);

    HikariConfig config = new HikariConfig();
    config.setPoolName("BelvoNia-" + settings.type());
    config.setDriverClassName(driverClass);
    config.setConnectionTimeout(settings.connectionTimeout().toMillis());

    int poolSize;
    if (dialect == SqlDialect.SQLITE) {
      // Path.resolve returns an absolute sqliteFile unchanged, so dataFolder applies only to
      // relative paths.
      Path file = dataFolder.resolve(settings.sqliteFile()).toAbsolutePath();
      try {
        // SQLite will create the database file but not the folders around it.
        Files.createDirectories(file.getParent());
      } catch (IOException e) {
        throw new SQLException("Could not create the folder " + file.getParent(), e);
      }
      config.setJdbcUrl("jdbc:sqlite:" + file);
      // SQLite allows one writer at a time. A single-connection pool keeps that serialisation
      // inside the pool instead of burning threads on SQLITE_BUSY for up to busy_timeout each.
      poolSize = 1;
      config.addDataSourceProperty("journal_mode", "WAL");
      // busy_timeout is in milliseconds and matches the pool's connection timeout, so both wait
      // the same time.
      config.addDataSourceProperty("busy_timeout", String.valueOf(settings.connectionTimeout().toMillis()));
      // Write transactions lock the file immediately, so a losing writer fails fast instead of
      // trying to upgrade a read lock into a write lock - the one case the busy handler cannot save.
      config.addDataSourceProperty("transaction_mode", "IMMEDIATE");
    } else {
      StorageSettings.MysqlSettings mysql = settings.mysql();
      config.setJdbcUrl("jdbc:mysql://" + mysql.host() + ":" + mysql.port() + "/" + mysql.database());
      config.setUsername(mysql.username());
      config.setPassword(mysql.password());
      // poolSize also sizes the worker executor, so every worker can hold a connection without
      // waiting on the pool.
      poolSize = mysql.poolSize();
      mysql.properties().forEach(config::addDataSourceProperty);
    }
    config.setMaximumPoolSize(poolSize);

    HikariDataSource dataSource;
    try {
      // Building the pool connects right away. Its runtime failures are rethrown as SQLException,
      // so open() has a single checked failure type.
      dataSource = new HikariDataSource(config);
    } catch (RuntimeException e) {
      throw new SQLException("Could not connect to the " + settings.type() + " database: " + e.getMessage(), e);
    }

    Database database =
        new Database(dataSource, newExecutor(poolSize), dialect, settings.tablePrefix());
    try {
      database.createSchema(logger);
    } catch (SQLException e) {
      // A failed open stops the workers and closes the pool, so no threads or connections outlive
      // it.
      database.shutdown(Duration.ofSeconds(1), logger);
      throw e;
    }
    return database;
  }

  /** The package name of the bundled HikariCP, which is also the name its loggers use. */
  public static String hikariLoggerName() {
    // This is the package of the bundled copy under the lib package, not upstream HikariCP's own
    // package name.
    return HikariDataSource.class.getPackageName();
  }

  /**
   * A missing driver must read as a fixable setup problem rather than as an opaque crash.
   */
  private static void checkDriver(String driverClass) throws SQLException {
    try {
      Class.forName(driverClass);
    } catch (ClassNotFoundException e) {
      throw new SQLException(
          "Database driver "
              + driverClass
              + " is not available on this server."
              + " Paper includes it by default - is this server running Paper?",
          e);
    }
  }

  private static ExecutorService newExecutor(int threads) {
    AtomicInteger counter = new AtomicInteger();
    return Executors.newFixedThreadPool(
        threads,
        runnable -> {
          Thread thread = new Thread(runnable, "BelvoNia-DB-" + counter.incrementAndGet());
          // Daemon threads, so a stuck query cannot keep the JVM from exiting.
          thread.setDaemon(true);
          return thread;
        });
  }

  private void createSchema(Logger logger) throws SQLException {
    try (Connection connection = dataSource.getConnection();
        Statement ddl = connection.createStatement()) {
      ddl.executeUpdate(dialect.createPlayersTable(playersTable));
      ddl.executeUpdate(dialect.createClaimsTable(claimsTable));
      ddl.executeUpdate(dialect.createMetaTable(metaTable));
      for (String index : dialect.createIndexes(playersTable, claimsTable)) {
        ddl.executeUpdate(index);
      }

      // Seeds the version only when the row is absent, so a version already stored, possibly
      // newer, is kept and read back below.
      try (PreparedStatement seed =
          connection.prepareStatement(
              dialect.insertIfAbsent(metaTable, "meta_key", "meta_key", "meta_value"))) {
        seed.setString(1, "schema_version");
        seed.setString(2, String.valueOf(SCHEMA_VERSION));
        seed.executeUpdate();
      }

      try (ResultSet version =
          ddl.executeQuery("SELECT meta_value FROM " + metaTable + " WHERE meta_key = 'schema_version'")) {
        // Only a newer stored version produces a warning; an equal or older version continues
        // silently.
        if (version.next() && Integer.parseInt(version.getString(1)) > SCHEMA_VERSION) {
          logger.warning(
              "The database was created by a newer version of BelvoNia (schema "
                  + version.getString(1)
                  + ", this version supports "
                  + SCHEMA_VERSION
                  + ").");
        }
      }
    }
  }

  /**
   * Runs {@code work} on the worker pool. The connection is opened and closed inside the task, so
   * no borrowed resource can leak out of it.
   */
  public <T> CompletableFuture<T> submit(SqlWork<T> work) {
    try {
      return CompletableFuture.supplyAsync(
          () -> {
            try (Connection connection = dataSource.getConnection()) {
              return work.run(connection);
            } catch (SQLException e) {
              // The SQLException becomes the cause of the failed future.
              throw new CompletionException(e);
            }
          },
          executor);
    } catch (RejectedExecutionException e) {
      // Only possible during shutdown; fail the future instead of throwing at the call site.
      return CompletableFuture.failedFuture(e);
    }
  }

  /**
   * Runs {@code work} on the calling thread.
   *
   * @throws SQLException if the work or opening the connection fails
   */
  public <T> T runNow(SqlWork<T> work) throws SQLException {
    try (Connection connection = dataSource.getConnection()) {
      return work.run(connection);
    }
  }

  /** Waits for queued database work to finish; gives up after {@code timeout}. */
  public void awaitTasks(Duration timeout, Logger logger) {
    // After this call the executor accepts no new work, so later submit calls return failed
    // futures. The executor cannot be restarted.
    executor.shutdown();
    try {
      if (!executor.awaitTermination(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
        logger.warning(
            "Database tasks did not finish within "
                + timeout.toSeconds()
                + " s - some changes may not have been saved.");
        // shutdownNow interrupts running tasks and drops those still queued.
        executor.shutdownNow();
      }
    } catch (InterruptedException e) {
      executor.shutdownNow();
      // Restores the interrupt flag so the caller can still see the interruption.
      Thread.currentThread().interrupt();
    }
  }

  /** Closes the pool. Call {@link #awaitTasks} first. */
  public void close() {
    // Closing before awaitTasks would take the pool away from tasks that are still running.
    dataSource.close();
  }

  /** {@link #awaitTasks} followed by {@link #close}. */
  public void shutdown(Duration timeout, Logger logger) {
    awaitTasks(timeout, logger);
    close();
  }

  public SqlDialect dialect() {
    return dialect;
  }

  public String playersTable() {
    return playersTable;
  }

  public String claimsTable() {
    return claimsTable;
  }

  /** Unit of database work: receives an open connection. */
  @FunctionalInterface
  public interface SqlWork<T> {
    /**
     * The connection is closed once run returns, so work must not keep it or anything created from
     * it.
     */
    T run(Connection connection) throws SQLException;
  }
}
