package dev.belvonia.streak;

import java.time.LocalDate;

/**
 * The full state of one player's streak.
 *
 * <p>{@link #cycleDay} is the last cycle day paid out, 0 before the first claim.
 * {@link #streak} is the number of consecutive days claimed, {@link #totalClaims} the
 * lifetime number of claims, and {@link #version} is raised on every change.
 */
public record StreakState(
        int cycleDay,
        int streak,
        int totalClaims,
        LocalDate lastClaimDate,
        int version) {

	/** A player that has never claimed anything. */
	public static StreakState fresh() {
		// A null lastClaimDate marks a player who has never claimed, and every check in the
		// calculator tests for it.
		return new StreakState(0, 0, 0, null, 0);
	}
}
