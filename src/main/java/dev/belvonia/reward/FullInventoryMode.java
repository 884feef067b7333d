package dev.belvonia.reward;

/** What happens when a player claims while their inventory is full. */
public enum FullInventoryMode {

    /** Items that do not fit will drop; the claim always succeeds. */
    DROP,

    /**
     * The player is told to free up space and can claim again later. Item rewards will not be
     * lost.
     */
    DENY
}
