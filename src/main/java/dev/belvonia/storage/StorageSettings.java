package dev.belvonia.storage;

import java.time.Duration;
import java.util.Map;

/** Connection settings, as read from config. */
public record StorageSettings(
        DatabaseType type,
        String tablePrefix,
        String serverName,
        int historyDays,
        Duration connectionTimeout,
        String sqliteFile,
        MysqlSettings mysql) {

	/**
	 * MySQL connection details. A custom {@link #toString} keeps the password out of
	 * logs and bug reports.
	 */
	public record MysqlSettings(
	        String host,
	        int port,
	        String database,
	        String username,
	        String password,
	        int poolSize,
	        Map<String, String> properties) {

		@Override
		public String toString() {
			// Only the property keys are printed, because property values can carry credentials
			// just as the password does.
			return "MysqlSettings[host=" + host + ", port=" + port + ", database=" + database
			        + ", username=" + username + ", password=***"
			        + ", poolSize=" + poolSize + ", properties=" + properties.keySet() + "]";
		}
	}

	/** SQLite settings for the given file, everything else at its defaults. */
	public static StorageSettings sqlite(final String file) {
		// The MySQL block is filled in even for SQLite, so settings built here never carry a null
		// mysql().
		return new StorageSettings(DatabaseType.SQLITE, "belvonia_", "test", 90,
		        Duration.ofSeconds(5), file,
		        new MysqlSettings("localhost", 3306, "minecraft", "root", "", 10, Map.of()));
	}
}
