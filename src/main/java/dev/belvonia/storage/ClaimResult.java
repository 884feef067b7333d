package dev.belvonia.storage;

/**
 * Outcome of {@link PlayerRepository#tryClaim}.
 *
 * <p>When {@code success} is false the state in {@code record} is <i>not</i> what was attempted -
 * it is what is stored. {@code record} is {@code null} when the player's row does not exist.
 */
public record ClaimResult(boolean success, PlayerRecord record) {}
