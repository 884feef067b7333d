package dev.belvonia.util;

import java.util.logging.Logger;

/** Writes debug lines to the plugin's logger, but only while {@code debug: true} is set in config.yml. */
public final class DebugLogger {

    private final Logger logger;
    /** Volatile: debug lines are also written from async threads. */
    private volatile boolean enabled;

    public DebugLogger(Logger logger) {
        this.logger = logger;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void log(String message) {
        if (enabled) {
            logger.info("[Debug] " + message);
        }
    }
}
