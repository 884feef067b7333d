package dev.belvonia.cooldown;

import dev.belvonia.util.DebugLogger;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Controls the cooldown of interactions. The manager is generic and only stores
 * named cooldowns per player - what they protect is decided by the caller.
 *
 * All times are tracked as instants taken from the system clock.
 *
 * Cooldowns are kept in memory and removed when the player leaves.
 */
public final class CooldownManager implements Listener {

    /**
     * Maps each player to their actions, and each action to the instant its cooldown ends. Expired
     * entries stay until they are read or the player quits.
     */
    private final Map<UUID, Map<String, Instant>> cooldowns = new HashMap<>();
    private final String bypassPermission;
    private final DebugLogger debug;

    public CooldownManager(String bypassPermission, DebugLogger debug) {
        this.bypassPermission = bypassPermission;
        this.debug = debug;
    }

    /**
     * @return the time left on a cooldown, or {@link Duration#ZERO} when it's
     *         over (or when the player bypasses cooldowns)
     */
    public Duration getRemaining(Player player, String action) {
        // Bypass is checked first, so a bypassing player reports zero even when a cooldown is
        // stored for them.
        if (player.hasPermission(bypassPermission)) {
            return Duration.ZERO;
        }

        final var playerCooldowns = cooldowns.get(player.getUniqueId());
        if (playerCooldowns == null) {
            return Duration.ZERO;
        }

        final var end = playerCooldowns.get(action);
        if (end == null) {
            return Duration.ZERO;
        }

        // This is negative once the end has passed. An end 3 s ahead gives PT3S.
        final var remaining = Duration.between(Instant.now(), end);
        if (remaining.isNegative() || remaining.isZero()) {
            // Expired cooldowns are dropped lazily on the first read after they end. The player's
            // inner map may stay empty until they quit.
            playerCooldowns.remove(action);
            return Duration.ZERO;
        }

        debug.log(player.getName() + " is on cooldown for '" + action + "' ("
                + remaining.toMillis() + " ms left).");
        return remaining;
    }

    public boolean isOnCooldown(Player player, String action) {
        return !getRemaining(player, action).isZero();
    }

    /**
     * Starts a cooldown. Bypassing players and non-positive durations start none.
     */
    public void start(Player player, String action, Duration duration) {
        if (duration.isZero() || duration.isNegative() || player.hasPermission(bypassPermission)) {
            return;
        }

        // Starting again overwrites the previous end for that action, so a shorter new duration
        // shortens a running cooldown.
        cooldowns.computeIfAbsent(player.getUniqueId(), uuid -> new HashMap<>())
                .put(action, Instant.now().plus(duration));

        debug.log("Started cooldown '" + action + "' for " + player.getName()
                + " (" + duration.toSeconds() + " s).");
    }

    public void clear(UUID playerId) {
        if (cooldowns.remove(playerId) != null) {
            debug.log("Cleared cooldowns of player " + playerId + ".");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Cooldowns don't survive a rejoin.
        clear(event.getPlayer().getUniqueId());
    }
}
