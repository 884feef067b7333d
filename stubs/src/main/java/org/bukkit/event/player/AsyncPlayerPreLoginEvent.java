// Stand-in for Bukkit's AsyncPlayerPreLoginEvent: fired off the main thread before a join.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

/** A player is logging in; fired on a login thread, not the main thread. */
public class AsyncPlayerPreLoginEvent extends Event {

    /** Whether the login goes ahead. */
    public enum Result {
        ALLOWED,
        KICK_OTHER
    }

    private final String name;
    private final UUID uniqueId;
    private final Result result = Result.ALLOWED;

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }
}
