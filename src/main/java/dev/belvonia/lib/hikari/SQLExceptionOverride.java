/*
 * Maps a SQLException to one of three eviction verdicts; implementations that don't override
 * adjudicate get CONTINUE_EVICT.
 */
package dev.belvonia.lib.hikari;

import java.sql.SQLException;

public interface SQLExceptionOverride {

    default Override adjudicate(SQLException sqlException) {
        return Override.CONTINUE_EVICT;
    }

    enum Override {
        CONTINUE_EVICT,
        DO_NOT_EVICT,
        MUST_EVICT
    }
}
