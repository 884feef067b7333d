package dev.belvonia.lib.hikari;

import dev.belvonia.lib.hikari.util.Credentials;

/**
 * Indirection layer for obtaining credentials when communicating with the database.
 */
public interface HikariCredentialsProvider {

    /**
     * Obtains the credentials required to connect to the database.
     *
     * @return the credentials
     */
    Credentials getCredentials();

}
