/*
 * Checks the plugin's storage in two ways. The first test starts a test server whose config uses
 * MySQL and checks the written rows over plain JDBC. The parameterized tests run once per
 * DatabaseType: open() builds a Database in the temp folder plus a PlayerRepository over it, the
 * test drives the repository, and close() shuts the Database down after each test. The MySQL runs
 * need a reachable server, set through BELVONIA_MYSQL_* environment variables, and they drop their
 * tables first so that a rerun starts empty.
 */
package dev.belvonia.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belvonia.TestServer;
import dev.belvonia.streak.StreakState;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** MySQL storage through the plugin, and the repository's rules on SQLite and MariaDB. */
class StorageTest {

    static final String HOST = env("HOST", "localhost"), PORT = env("PORT", "3306"),
            DATABASE = env("DATABASE", "belvonia_test"), USER = env("USER", "belvonia"),
            PASSWORD = env("PASSWORD", "belvonia");
    /**
     * Fresh random ids each run, so rows are only told apart by these values, never by fixed ids.
     */
    static final UUID STEVE = UUID.randomUUID(), ALEX = UUID.randomUUID();
    static final LocalDate TODAY = LocalDate.of(2025, 3, 10);
    static final Logger LOGGER = Logger.getLogger("StorageTest");

    @TempDir
    Path folder;
    Database database;
    PlayerRepository repository;

    /**
     * An unset or empty variable falls back; for example, with BELVONIA_MYSQL_PORT missing the
     * port is "3306".
     */
    static String env(String key, String fallback) {
        String value = System.getenv("BELVONIA_MYSQL_" + key);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * Opens a new connection for every call. Only a statement that yields a result set returns
     * rows, so DROP and other DDL give an empty list.
     */
    static List<List<Object>> query(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(
                "jdbc:mysql://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
                Statement statement = connection.createStatement()) {
            return statement.execute(sql) ? rows(statement.getResultSet()) : List.of();
        }
    }

    /**
     * Copies each row into an immutable list, reading columns from index 1 as JDBC requires.
     * List.of rejects null, so every queried column must be non-null.
     */
    static List<List<Object>> rows(ResultSet rows) throws SQLException {
        List<List<Object>> result = new ArrayList<>();
        while (rows.next()) {
            Object[] row = new Object[rows.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rows.getObject(i + 1);
            }
            result.add(List.of(row));
        }
        return result;
    }

    @Test
    void mysqlStorageCreatesPrefixedTablesAndStoresJoinAndClaim() throws Exception {
        // Removes tables left by an earlier run, so the single-row assertions below hold.
        query("DROP TABLE IF EXISTS plugintest_players, plugintest_claims, plugintest_meta");
        // Switches the bundled config to MySQL with the plugintest_ table prefix and the server
        // name lobby, both of which the queries below expect.
        TestServer.bundled(folder, "config.yml", "type: sqlite", "type: mysql",
                "table-prefix: belvonia_", "table-prefix: plugintest_", "server-name: server", "server-name: lobby",
                "host: localhost", "host: " + HOST, "port: 3306", "port: " + PORT,
                "database: minecraft", "database: " + DATABASE, "username: root", "username: " + USER,
                "password: \"\"", "password: \"" + PASSWORD + "\"");
        try (TestServer test = TestServer.start(folder)) {
            assertTrue(test.printed("Connected to the MYSQL database."));
            test.join("Steve");
            test.run("cmd Steve belvonia claim");
            test.awaitPrinted("[to Steve] You claimed the reward of day 1/7! Streak: 1.");
        }
        // The queries run only after the server is closed. One claim should leave cycle day 1,
        // streak 1 and one total claim; the numbers compare as Integer, so the driver must return
        // these columns as Integer.
        assertEquals(List.of(List.of("Steve", 1, 1, 1)),
                query("SELECT name, cycle_day, streak, total_claims FROM plugintest_players"));
        assertEquals(List.of(List.of(1, 1, "lobby")), query("SELECT cycle_day, streak, server FROM plugintest_claims"));
        assertEquals(List.of(List.of("1")),
                query("SELECT meta_value FROM plugintest_meta WHERE meta_key = 'schema_version'"));
    }

    void open(DatabaseType type) throws SQLException {
        // In a subfolder that does not exist yet: opening creates it.
        StorageSettings settings = StorageSettings.sqlite("db/data.db");
        // For SQLite the file lands at db/data.db under the temp folder. MySQL instead uses the
        // repotest_ prefix on a cleared database.
        if (type == DatabaseType.MYSQL) {
            query("DROP TABLE IF EXISTS repotest_players, repotest_claims, repotest_meta");
            settings = new StorageSettings(type, "repotest_", "test", 90, Duration.ofSeconds(5), "data.db",
                    new StorageSettings.MysqlSettings(HOST, Integer.parseInt(PORT), DATABASE, USER, PASSWORD,
                            2, Map.of()));
        }
        database = Database.open(settings, folder, LOGGER);
        repository = new PlayerRepository(database);
    }

    @AfterEach
    void close() {
        // Guards against a test that failed inside open() before a Database existed.
        if (database != null) {
            database.shutdown(Duration.ofSeconds(5), LOGGER);
        }
    }

    @ParameterizedTest
    @EnumSource(DatabaseType.class)
    void aClaimIsStoredWithItsHistoryOnceADayAndOldHistoryIsPurged(DatabaseType type) throws Exception {
        open(type);
        PlayerRecord fresh = repository.loadOrCreate(STEVE, "Steve").join();
        assertEquals(new PlayerRecord(STEVE, "Steve", StreakState.fresh(), null, null), fresh);
        // The first claim is dated ten days back, so the later purge with a five-day cutoff
        // removes exactly that history row.
        Instant tenDaysAgo = Instant.now().minus(Duration.ofDays(10));
        StreakState first = new StreakState(1, 1, 1, TODAY.minusDays(1), 1);
        // tryClaim takes the state the caller read and the state to write; it succeeds only when
        // the stored state still matches what was read.
        ClaimResult claimed = repository.tryClaim(STEVE, fresh.state(), first, tenDaysAgo, "lobby").join();
        assertTrue(claimed.success());
        assertEquals(first, claimed.record().state());
        // Compared in epoch milliseconds, so only millisecond precision has to survive the
        // database round trip.
        assertEquals(tenDaysAgo.toEpochMilli(), claimed.record().lastClaimAt().toEpochMilli());
        assertEquals(List.of(List.of(STEVE.toString(), 1, 1, "lobby")), database.runNow(connection -> rows(
                connection.createStatement().executeQuery("SELECT uuid, cycle_day, streak, server FROM "
                        + database.claimsTable()))));

        // The same day again, and a claim from a stale version, are rejected with the stored state.
        ClaimResult sameDay = repository.tryClaim(STEVE, first, new StreakState(2, 2, 2, TODAY.minusDays(1), 2),
                Instant.now(), "lobby").join();
        // A claim dated on the same day as the stored one fails and returns the stored record
        // unchanged.
        assertEquals(new ClaimResult(false, claimed.record()), sameDay);
        StreakState second = new StreakState(2, 2, 2, TODAY, 2);
        // Uses the stale fresh state as the read state, so the claim fails and the history still
        // holds one row.
        assertFalse(repository.tryClaim(STEVE, fresh.state(), second, Instant.now(), "lobby").join().success());
        assertEquals(1, repository.countClaims(STEVE).join());

        assertTrue(repository.tryClaim(STEVE, first, second, Instant.now(), "lobby").join().success());
        assertEquals(second, repository.loadOrCreate(STEVE, "Steve").join().state());
        // History is now one row dated ten days back and one dated now. The cutoff five days back
        // deletes the first, so 1 is purged and 1 remains.
        assertEquals(1, repository.purgeHistory(Instant.now().minus(Duration.ofDays(5))).join());
        assertEquals(1, repository.countClaims(STEVE).join());
    }

    @ParameterizedTest
    @EnumSource(DatabaseType.class)
    void updatesNeedTheReadVersionAndAPendingDayIsTakenOnce(DatabaseType type) throws Exception {
        open(type);
        StreakState stored = repository.loadOrCreate(STEVE, "Steve").join().state();
        StreakState changed = new StreakState(4, 0, 6, TODAY, 1);
        // The stored version becomes the read version plus one, whatever version the new state
        // carries. Written from fresh(), the state reads back with version 2.
        assertTrue(repository.updateState(STEVE, stored, changed).join());
        // Rejected because the stored state was already replaced, so this read is stale.
        assertFalse(repository.updateState(STEVE, stored, new StreakState(2, 0, 0, null, 1)).join());
        assertEquals(changed, repository.find(STEVE).join().orElseThrow().state());
        assertTrue(repository.updateState(STEVE, changed, StreakState.fresh()).join());
        assertEquals(new StreakState(0, 0, 0, null, 2), repository.find(STEVE).join().orElseThrow().state());

        // A pending day is set only when none is pending: 3 is accepted, then 5 is refused.
        assertTrue(repository.setPending(STEVE, 3).join());
        assertFalse(repository.setPending(STEVE, 5).join());
        // Taking succeeds only for the day that is pending. Once taken, the field is null and a
        // second take fails.
        assertFalse(repository.takePending(STEVE, 5).join());
        assertEquals(3, repository.find(STEVE).join().orElseThrow().pendingDay());
        assertTrue(repository.takePending(STEVE, 3).join());
        assertNull(repository.find(STEVE).join().orElseThrow().pendingDay());
        assertFalse(repository.takePending(STEVE, 3).join());
        // The synchronous variant returns its result directly and works again once the pending day
        // was taken.
        assertTrue(repository.setPendingNow(STEVE, 5));
        // ALEX was never loaded, so no row exists and nothing is set.
        assertFalse(repository.setPending(ALEX, 1).join());
    }

    @ParameterizedTest
    @EnumSource(DatabaseType.class)
    void storedNamesAreFoundIgnoringCaseAndSuggestedByPrefix(DatabaseType type) throws Exception {
        open(type);
        repository.loadOrCreate(STEVE, "Steve").join();
        repository.loadOrCreate(ALEX, "Alex").join();
        repository.loadOrCreate(UUID.randomUUID(), "stefan_9").join();
        assertEquals(STEVE, repository.findByName("sTEVE").join().orElseThrow().uuid());
        assertEquals(Optional.empty(), repository.findByName("Steven").join());
        // Matching and ordering ignore case: "stef" sorts before "stev", so stefan_9 comes first.
        assertEquals(List.of("stefan_9", "Steve"), repository.suggestNames("ST", 10).join());
        assertEquals(List.of("Alex"), repository.suggestNames("a", 10).join());
        // An empty prefix matches every name. In case-insensitive order (Alex, stefan_9, Steve)
        // the limit of 2 keeps the first two.
        assertEquals(List.of("Alex", "stefan_9"), repository.suggestNames("", 2).join());
        // A renamed player is found by the new name only.
        repository.loadOrCreate(ALEX, "Alexa").join();
        assertEquals("Alexa", repository.findByName("ALEXA").join().orElseThrow().name());
        assertEquals(Optional.empty(), repository.findByName("alex").join());
    }
}
